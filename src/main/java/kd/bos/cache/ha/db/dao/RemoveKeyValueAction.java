/*
 * Deletes whole cache items, either key-value rows or lists, for one region and a set of keys.
 * execute asks DbCacheReader for the main-table ids that match the keys. It then removes those
 * rows and every list entry row that points at the same ids, so a list's elements go with its
 * header. Nothing is deleted when validation fails or no id is found.
 */
package kd.bos.cache.ha.db.dao;

import java.util.Arrays;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * key-value或list-value形式的删除操作<br>
 * 移除指定的key-value或者list
 *
 */
class RemoveKeyValueAction implements IWriteAction {

    private String regionKey;
    private String keys[];
            
    public RemoveKeyValueAction(String regionKey, String key) {
        this.regionKey = regionKey;
        // A null or empty key leaves an empty array, which validate later rejects, so execute then
        // does nothing.
        if(key != null && !"".equals(key))
            this.keys = new String[] {key};
        else
            this.keys = new String[0];
    }
    public RemoveKeyValueAction(String regionKey, String[] keys) {
        this.regionKey = regionKey;
        // The array is copied so later changes by the caller do not affect this action; a null
        // array throws here.
        this.keys = Arrays.copyOf(keys, keys.length);
    }

    private boolean validate() {
        if(this.regionKey == null
                || this.keys == null
                || this.keys.length == 0){
            return false;
        }
        return true;
    }

    @Override
    public String getLockKey() {
        // Locks on the first key only; with no keys the lock key becomes "region.null".
        return WriteHelper.getLockKey(regionKey, keys.length == 0 ? null : keys[0]);
    }

    @Override
    public void execute() {
        if(!this.validate())
            return;

        DbCacheReader reader = new DbCacheReader();
        Set<Long> ids = reader.loadIds(regionKey, keys);
        if(!ids.isEmpty()) {
            SqlBuilder delMain = new SqlBuilder();
            delMain.append("delete "+TableConst.T_LOG_DBCACHE+" where ");
            // All found ids go into one IN condition, and the entry delete below reuses the same
            // ids.
            delMain.appendIn(TableConst.FID, ids.toArray(new Long[0]));
            DB.execute(DBRoute.log, delMain);

            SqlBuilder delEntryList = new SqlBuilder();
            delEntryList.append("delete "+TableConst.T_LOG_DBCACHEENTRY+" where ");
            delEntryList.appendIn(TableConst.FID, ids.toArray(new Long[0]));
            DB.execute(DBRoute.log, delEntryList);
        }
    }

}
