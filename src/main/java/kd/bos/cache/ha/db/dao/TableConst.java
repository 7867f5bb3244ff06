/*
 * Holds the table names, column names and SQL text shared by the cache readers and writers. The
 * main table keeps one row per cache item identified by fid, with region, type, key, value and an
 * expiry in fovertime. The entry table keeps list elements as rows that point back to fid, ordered
 * by a 1-based fseq. The lookups by region, type or key return only rows whose fovertime is at
 * least the given parameter, while the lookups by id do not. DEL_BY_IDS and DEL_LIST end in "where
 * ", so callers append their own condition. The seq range read is half-open, while the range
 * delete includes both ends.
 */
package kd.bos.cache.ha.db.dao;

/**
 * 数据库表及列常量
 */
class TableConst {

    /**
     * Private constructor, so the class is used only through its static constants.
     */
    private TableConst() {
    }



    /**
     * 顶表
     */
    public static final String T_LOG_DBCACHE = "t_log_dbcache";

    /**
     * entry表
     */
    public static final String T_LOG_DBCACHEENTRY = "t_log_dbcacheentry";
    /**
     * 顶表ID，在全局是唯一的主键
     */
    public static final String FID = "fid";
    /**
     * 表示机器的唯一键，所有机器通过这个字段来区分是否是同一群机器缓存的数据
     */
    public static final String FREGION = "fregion";
    /**
     * 表示类型，所有相同类型的缓存都在一起
     * 作为普通的key-value形式缓存时，改值等与customkey
     * 作为list-value形式缓存时，值为list形式的key
     * 作为type-value形式缓存时，值为type
     */
    public static final String FTYPE = "ftype";
    /**
     * 表示一个缓存项的key值
     * 作为普通的key-value形式缓存时，改值为customkey的值，其对应的value值为value字段
     * 作为list-value形式缓存时，其对应的value值存放在entry表中
     * 作为type-value形式缓存时，此字段为空字符串
     */
    public static final String FKEY = "fkey";
    /**
     * 表示缓存项相应的value值
     * 作为普通的key-value形式缓存时，该值有效
     * 作为list-value形式缓存时，该值为null
     * 作为type-value形式缓存时，该值有效
     */
    public static final String FVALUE = "fvalue";
    /**
     * 数据创建的时间，用于对不同机器同步到数据库的数据进行排序
     */
    public static final String FCREATETIME = "fcreatetime";
    /**
     * 数据的过期时间，如果小于当前时间，那么该数据被认为失效，在合适的时刻系统会将其自动清理
     */
    public static final String FOVERTIME = "fovertime";
    /**
     * entry表主键
     */
    public static final String FENTRYID = "fentryid";
    /**
     * 序号的数字，从1开始
     */
    public static final String FSEQ = "fseq";
    /**
     * 根据region和type值获取id
     */
    public static final String SEL_ID_BY_TYPE = 
            "select top 1 fid from t_log_dbcache"
          + " where fregion = ? and ftype = ? and fovertime >= ? order by fovertime desc";

    /**
     * 根据region和type值获取id(查出多个)
     */
    public static final String SEL_IDS_BY_TYPE = 
            "select fid from t_log_dbcache"
          + " where fregion = ? and ftype = ? and fovertime >= ? order by fovertime asc";

    /**
     * 根据Key获取最新的Id
     */
    public static final String SEL_ID_BY_KEY = 
            "select top 1 fid from t_log_dbcache"
          + " where fregion = ? and ftype = ? and fkey = ? and fovertime >= ? order by fovertime desc";

    /**
     *  根据id获取value值
     */
    public static final String SEL_VAL_BY_ID = "select fvalue from t_log_dbcache where fid = ? ";
    
    /**
     * 根据regionKey查找所有的类型
     */
    public static final String SEL_TYPES_IN_REGION = 
            "select ftype from t_log_dbcache"
          + " where fregion = ? and fovertime >= ? ";
    /**
     * 根据type查找所有的key
     */
    public static final String SEL_KEYS_BY_TYPE = 
            "select fkey from t_log_dbcache"
          + " where fregion = ? and ftype = ? and fovertime >= ? ";
    /**
     * 根据type查找所有的key-value
     */
    public static final String SEL_KEY_VALS_BY_TYPE =
            "select fkey, fvalue from t_log_dbcache"
          + " where fregion = ? and ftype = ? and fovertime >= ? order by fovertime asc ";
    /**
     * 根据id查询list的全部序号和值
     */
    public static final String SEL_ENTRY_VALS_BY_ID = 
            "select fseq, fvalue from t_log_dbcacheentry where fid = ? order by fseq asc";

    /**
     * 查询指定关键字指定序号的数据
     */
    public static final String SEL_ENTRY_VAL_BY_ID_SEQ = 
            "select fseq, fvalue from t_log_dbcacheentry where fid = ? and fseq = ?";

    /**
     * 查询指定关键字指定序号范围的数据
     */
    public static final String SEL_ENTRY_VALS_BY_ID_SEQ_RANGE = 
            "select fseq, fvalue from t_log_dbcacheentry where fid = ? and fseq >= ? and fseq < ? order by fseq asc";

    /**
     * 获取list类型缓存的最大seq
     */
    public static final String SEL_ENTRY_MAX_SEQ_BY_ID = 
            "select top 1 fseq from t_log_dbcacheentry where fid = ? order by fseq desc";


    /**
     * 插入list的type信息，key放入list-entry表
     * 需要返回主键
     */
    public static final String INSERT_LIST_TYPE = 
            "insert t_log_dbcache(fid, fregion, ftype, fcreatetime, fovertime) values (?, ?, ?, ?, ?)";

    /**
     * 插入list的值对象，值放入List-entry表
     */
    public static final String INSERT_LIST_VALUE = 
            "insert t_log_dbcacheentry(fentryid, fid, fseq, fvalue, fcreatetime, fovertime)"
          + " values (?, ?, ?, ?, ?, ?)";

    /**
     * 插入常用的信息
     */
    public static final String INSERT_TYPE_VALUE = 
            "insert t_log_dbcache(fid, fregion, ftype, fvalue, fcreatetime, fovertime)"
          + " values (?, ?, ?, ?, ?, ?)";
    
    /**
     * 插入常用的信息
     */
    public static final String INSERT_KEY_VALUE = 
            "insert t_log_dbcache(fid, fregion, ftype, fkey, fvalue, fcreatetime, fovertime)"
          + " values (?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * 更新常用的信息对象
     */
    public static final String UPDATE_VALUE = 
            "update t_log_dbcache set fvalue = ?, fovertime = ? where fid = ?";
    
    /**
     * 更新时间
     */
    public static final String UPDATE_OVERTIME = "update t_log_dbcache set fovertime = ? where fid = ?";
    
    /**
     * 更新列表的值对象
     */
    public static final String UPDATE_LIST_VALUE = 
             "update t_log_dbcacheentry set fvalue = ?, fovertime = ? where fid = ? and fseq = ?";

    /**
     * 更新列表详细数据的过期时间
     */
    public static final String UPDATE_LIST_OVERTIME = "update t_log_dbcacheentry set fovertime = ? where fid = ?";

    /**
     * 更新列表的值序号
     */
    public static final String UPDATE_LIST_SEQ = "update t_log_dbcacheentry set fseq = fseq + ? where fid = ? and fseq >= ?";




    /**
     * clear或者expire时，删除所有主表缓存数据
     */
    public static final String DEL_BY_REGION = "delete t_log_dbcache where fregion = ?";
    
    /**
     * 删除指定的主表数据
     */
    public static final String DEL_BY_IDS = "delete t_log_dbcache where ";

    /**
     * 移除数据，只移除type-value类型的数据，list-value形式的数据不动
     */
    public static final String DEL_BY_TYPE = "delete t_log_dbcache where fregion = ? and ftype = ?";
    
    /**
     * 移除数据，只移除type-value类型的数据，list-value形式的数据不动
     */
    public static final String DEL_BY_KEY = "delete t_log_dbcache where fregion = ? and ftype = ? and FKey = ?";
    
    /**
     * 删除指定的列表数据
     */
    public static final String DEL_LIST = "delete t_log_dbcacheentry where ";

    /**
     * 删除列表指定关键字指定索引范围的数据
     */
    public static final String DEL_LIST_RANGE_BY_ID = 
            "delete t_log_dbcacheentry where fid = ? and fseq >= ? and fseq <= ?";

    /**
     * 在后台统一清理，删除过期时间早于当前时间的主表数据
     */
    public static final String DEL_BY_OVERTIME = "delete t_log_dbcache where fovertime < ?";
    
    
    /**
     * 删除过期时间早于当前时间的list详细数据
     */
    public static final String DEL_LIST_BY_OVERTIME = "delete t_log_dbcacheentry where fovertime < ?";
}
