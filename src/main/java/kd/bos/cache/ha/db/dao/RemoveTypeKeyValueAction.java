/*
 * Deletes main-table rows of one region and type, narrowed to one key or a set of keys when they
 * are given. Unlike the key-based removal, it builds the delete directly from the region, type and
 * key columns instead of looking up ids first. It does not touch the entry table. The lock key is
 * region plus type, whatever keys are set.
 */
package kd.bos.cache.ha.db.dao;

import java.sql.Types;
import java.util.Arrays;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * key-value或list-value形式的删除操作<br>
 * 移除指定的key-value或者list
 *
 */
class RemoveTypeKeyValueAction implements IWriteAction {

    private String regionKey;
    private String type;
    private String[] keys;

    public RemoveTypeKeyValueAction(String regionKey, String type) {
        this.regionKey = regionKey;
        this.type = type;
    }
    public RemoveTypeKeyValueAction(String regionKey, String type, String key) {
        this.regionKey = regionKey;
        this.type = type;
        // A null or empty key leaves keys null, so execute deletes the whole type.
        if(key != null && !"".equals(key))
            this.keys = new String[] {key};
    }
    public RemoveTypeKeyValueAction(String regionKey, String type, String[] keys) {
        this.regionKey = regionKey;
        this.type = type;
        // A null or empty array also leaves keys null, with the same whole-type result.
        if(keys != null && keys.length > 0){
            this.keys = Arrays.copyOf(keys, keys.length);
        }
    }

    private boolean validate() {
        // Keys are optional here; only region and a non-empty type are required.
        if(this.regionKey == null
                || this.type == null
                || "".equals(this.type)){
            return false;
        }
        return true;
    }

    @Override
    public String getLockKey() {
        return WriteHelper.getLockKey(regionKey, type);
    }

    @Override
    public void execute() {
        if(!this.validate())
            return;

        SqlParameter regionParam = new SqlParameter(TableConst.FREGION, Types.VARCHAR, regionKey);
        SqlParameter typeParam = new SqlParameter(TableConst.FTYPE, Types.VARCHAR, type);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // With no keys, every row of this region and type is deleted.
        if(keys == null || keys.length == 0) {
            sqlBuilder.append(TableConst.DEL_BY_TYPE, regionParam, typeParam);
        }else if(keys.length == 1){
            SqlParameter keyParam = new SqlParameter(TableConst.FKEY, Types.VARCHAR, keys[0]);
            // A single key uses the fixed statement with an fkey equality.
            sqlBuilder.append(TableConst.DEL_BY_KEY, regionParam, typeParam, keyParam);
        }
        else {
            // With several keys, the type delete is extended with AND and an IN condition,
            // restricting it to rows whose fkey is one of the given keys.
            sqlBuilder.append(TableConst.DEL_BY_TYPE, regionParam, typeParam);
            sqlBuilder.append(" AND ");
            sqlBuilder.appendIn(TableConst.FKEY, keys);
        }
        DB.execute(DBRoute.log, sqlBuilder);
    }

}
