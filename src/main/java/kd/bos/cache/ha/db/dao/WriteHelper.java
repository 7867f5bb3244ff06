/*
 * Shared database steps for the cache write actions: building lock keys, reading the default
 * timeout, and inserting, updating, renumbering and deleting main-table and list-entry rows. Every
 * expiry is computed as a time in epoch milliseconds plus timeoutSeconds times 1000 and stored as
 * a BIGINT. The expiry comparisons and the cleanup run against that value. All statements go to
 * the log database route. Each method runs its statements without opening a transaction, leaving
 * grouping to the caller, as the list removal does.
 */
package kd.bos.cache.ha.db.dao;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 缓存更新操作辅助类
 * 
 */
class WriteHelper {

    /**
     * Private constructor; only the static methods are used.
     */
    private WriteHelper() {
    }

    
    //默认的过期时间，按秒数，默认为1小时，如果创建，更新等API没有指定expire/overtime，则采用该过期时间
    private static final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";
    /**
     * One hour in seconds, used when the system property is missing or cannot be parsed.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 60;
    
    /**
     * 获取当前时间
     * @return
     */
    public static Date getCurrTime() {
        return new Date();
    }

    /**
     * 获取默认缓存时间，单位为秒
     * @return
     */
    public static int getDefaultTimeout() {
        String s = System.getProperty(DEFAULT_TIMEOUT_KEY);
        if(s != null) {
            try {
                // Surrounding spaces are trimmed: " 120 " gives 120, while "abc" falls into the
                // catch and gives 3600.
                return Integer.parseInt(s.trim());
            }
            catch(Exception ex) {
                return DEFAULT_TIMEOUT;
            }
        }else {
            return DEFAULT_TIMEOUT;
        }
    }

    /**
     * 获取各个写操作的同步锁，pk中的regionKey+类型，所以加锁也使用这个唯一键
     * @param regionKey
     * @param type
     * @return
     */
    public static String getLockKey(String regionKey, String type) {
        // Example: region "r1" and type "orders" give "r1.orders"; a null type gives "r1.null",
        // which is what a key removal with no keys locks on.
        return String.format("%s.%s", regionKey, type);
    }
    

    /**
     * 插入list的type信息，key放入list-entry表
     * 需要返回主键
     */
    public static long insertListType(String regionKey, String type, Date createTime, long timeoutSeconds){
        String sql = TableConst.INSERT_LIST_TYPE;
        //主键ID(fid)
        long id = DB.genGlobalLongId();
        // Example: createTime at 1,000,000 ms with a 60 second timeout gives an overtime of
        // 1,060,000 ms.
        long overtime = createTime.getTime() + (timeoutSeconds*1000L);
        SqlParameter[] params = new SqlParameter[5];
        params[0] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
        params[1] = new SqlParameter(TableConst.FREGION, Types.VARCHAR, regionKey);
        params[2] = new SqlParameter(TableConst.FTYPE, Types.VARCHAR, type);
        params[3] = new SqlParameter(TableConst.FCREATETIME, Types.DATE, createTime);
        params[4] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
        DB.execute(DBRoute.log, sql, params);
        
        // The generated fid is returned so the caller can attach entry rows to it.
        return id;
    }


    /**
     * 批量插入list的值对象，值放入List-entry表
     * @param id 要插入的list的类型id
     * @param beginSeq values第一项要插入到的seq值
     * @param values 要插入的对象
     * @param createTime
     * @param timeoutSeconds
     */
    public static void insertListValues(long id,int beginSeq,String[] values, Date createTime, long timeoutSeconds) {
        String sql = TableConst.INSERT_LIST_VALUE;

        long overtime = createTime.getTime() + (timeoutSeconds*1000L);
        //每条entry记录的主键，通过batch生成
        long[] entryIds = DB.genGlobalLongIds(values.length);
        List<Object[]> batchParams = new ArrayList<>(values.length);
        // Sequences are consecutive from beginSeq: beginSeq 4 with three values writes fseq 4, 5
        // and 6, all sharing one overtime.
        for(int i=0; i<values.length; i++) {
            SqlParameter[] params = new SqlParameter[6];
            //主键值
            params[0] = new SqlParameter(TableConst.FENTRYID, Types.BIGINT, entryIds[i]);
            //顶表id
            params[1] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
            //值在列表中的序号，从1开始
            params[2] = new SqlParameter(TableConst.FSEQ, Types.INTEGER, beginSeq+i);
            //要插入的值
            params[3] = new SqlParameter(TableConst.FVALUE, Types.CLOB, values[i]);
            //数据创建时间
            params[4] = new SqlParameter(TableConst.FCREATETIME, Types.DATE, createTime);
            //数据的过期时间
            params[5] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
            
            batchParams.add(params);
        }
        // All rows are written in one batch call.
        DB.executeBatch(DBRoute.log, sql, batchParams);
    }

    /**
     * 更新list的值对象，值放入List-entry表
     */
    public static void updateListValue(long id,int seq,String value, Date currTime, long timeoutSeconds) {
        String sql = TableConst.UPDATE_LIST_VALUE;
        
        long overtime = currTime.getTime() + (timeoutSeconds*1000L);
        SqlParameter[] params = new SqlParameter[4];
        //要更新的值
        params[0] = new SqlParameter(TableConst.FVALUE, Types.CLOB, value);
        //更新过期时间
        params[1] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
        //顶表id
        params[2] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
        //值在列表中的序号，从1开始
        params[3] = new SqlParameter(TableConst.FSEQ, Types.INTEGER, seq);
        // Only the row with this fid and fseq changes; when none exists, nothing is inserted.
        DB.execute(DBRoute.log, sql, params);
    }
    
    /**
     * 将seq不小于beginSeq的记录序号统一加上insertLength
     * @param id
     * @param beginSeq
     * @param insertLength
     */
    public static void updateListSeq(long id, int beginSeq, int insertLength) {
        String sql = TableConst.UPDATE_LIST_SEQ;
        
        SqlParameter[] params = new SqlParameter[3];
        //每条记录的序号增长值
        params[0] = new SqlParameter("Length", Types.INTEGER, insertLength);
        //顶表id
        params[1] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
        //需要调整的起始seq值
        params[2] = new SqlParameter(TableConst.FSEQ, Types.INTEGER, beginSeq);
        DB.execute(DBRoute.log, sql, params);
    }
    /**
     * 更新list元数据和List-entry的过期时间
     * @param id
     * @param currTime
     * @param timeoutSeconds
     */
    public static void updateListOvertime(long id, Date currTime, long timeoutSeconds) {
        String sql;
        long overtime = currTime.getTime() + (timeoutSeconds*1000L);
        
        //更新元数据
        sql = TableConst.UPDATE_OVERTIME;
        SqlParameter[] params = new SqlParameter[2];
        //要更新过期时间
        params[0] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
        //顶表id
        params[1] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
        // The header is updated first, then every entry of the list, all with the same overtime so
        // they expire together.
        DB.execute(DBRoute.log, sql, params);
        
        //更新详细数据
        sql = TableConst.UPDATE_LIST_OVERTIME;
        SqlParameter[] entryParams = new SqlParameter[2];
        //要更新过期时间
        entryParams[0] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
        //顶表id
        entryParams[1] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
        DB.execute(DBRoute.log, sql, entryParams);
    }

    /**
     * 更新非list数据的过期时间
     * @param id
     * @param currTime
     * @param timeoutSeconds
     */
    public static void updateOvertime(long id, Date currTime, long timeoutSeconds) {
        // Changes only the main-table row; entry rows keep their own expiry.
        String sql = TableConst.UPDATE_OVERTIME;
        long overtime = currTime.getTime() + (timeoutSeconds*1000L);
        
        SqlParameter[] params = new SqlParameter[2];
        //要更新过期时间
        params[0] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
        //顶表id
        params[1] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
        DB.execute(DBRoute.log, sql, params);
    }

    /**
     * 删除list中seq在[beginSeq, endSeq]范围内的数据
     * @param id
     * @param beginSeq
     * @param endSeq
     */
    public static void deleteListValues(long id, int beginSeq, int endSeq) {
        String sql = TableConst.DEL_LIST_RANGE_BY_ID;
        
        SqlParameter[] params = new SqlParameter[3];
        //顶表id
        params[0] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
        //要删除到的seq的起始值
        params[1] = new SqlParameter(TableConst.FSEQ, Types.INTEGER, beginSeq);
        //要删除到的seq值的结束值
        params[2] = new SqlParameter(TableConst.FSEQ, Types.INTEGER, endSeq);
        // Both ends are inclusive: beginSeq 3 and endSeq 5 remove fseq 3, 4 and 5.
        DB.execute(DBRoute.log, sql, params);
    }

    /**
     * 由后台统一删除expired的缓存
     */
    public static void clearOvertimeValues() {
        long currTime = getCurrTime().getTime();
        // The cutoff is 30 seconds ahead, so rows due to expire within the next 30 seconds are
        // removed along with those already expired.
        long overTime = currTime + 30000;
        
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overTime);
        
        // Main rows and entry rows are each cleared by their own fovertime, using the same cutoff,
        // one statement per table.
        DB.execute(DBRoute.log, TableConst.DEL_BY_OVERTIME, params);
        DB.execute(DBRoute.log, TableConst.DEL_LIST_BY_OVERTIME, params);
    }

}
