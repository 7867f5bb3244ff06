/*
 * Writes one or more plain key-value rows in a region. It finds which keys already have rows,
 * updates those by id and inserts the rest with new global ids, giving all of them one expiry
 * computed at execute time. Existing ids come from a single lookup for one key or a batch lookup
 * for several, through a reader created on first use.
 */
package kd.bos.cache.ha.db.dao;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * key-value存储操作
 */
class PutKeyValueAction implements IWriteAction {
    private String regionKey;
    /**
     * Keys and values to write; never null, and if empty, execute does nothing.
     */
    private Map<String, String> keyValues;
    private long timeoutSeconds;
    private DbCacheReader reader;

    public PutKeyValueAction(final String regionKey, final String key, final String value, final int timeoutSeconds) {
        this.regionKey = regionKey;
        this.keyValues = new HashMap<String, String>(1);
        // A null or empty key, or a null value, leaves the map empty, so the action writes nothing
        // rather than failing.
        if (key != null && !"".equals(key) && value != null) {
            this.keyValues.put(key, value);
        }
        this.timeoutSeconds = timeoutSeconds;
    }

    public PutKeyValueAction(final String regionKey, final Map<String, String> values, final int timeoutSeconds) {
        this.regionKey = regionKey;
        if (values == null) {
            this.keyValues = new HashMap<String, String>(1);
        } else {
            // Copied so the action keeps the entries seen at construction.
            this.keyValues = new HashMap<String, String>(values);
        }
        this.timeoutSeconds = timeoutSeconds;
    }

    private boolean validate() {
        return this.regionKey != null && !this.keyValues.isEmpty();
    }

    @Override
    public String getLockKey() {
        // Uses the first key in map iteration order; for the single-entry constructor that is the
        // only key, and an empty map passes null.
        return WriteHelper.getLockKey(this.regionKey, this.keyValues.isEmpty() ? null : this.keyValues.entrySet().iterator().next().getKey());
    }

    @Override
    public void execute() {
        if (!this.validate()) {
            return;
        }
        final Map<String, Long> existIds = this.loadExistIds();
        final List<Object[]> updateParams = new ArrayList<Object[]>(this.keyValues.size());
        final List<Object[]> insertParams = new ArrayList<Object[]>(this.keyValues.size());
        final Date currTime = WriteHelper.getCurrTime();
        // Computed once so every row written by this action gets the same expiry, e.g. now + 30000
        // ms for 30 seconds.
        final long overtime = currTime.getTime() + this.timeoutSeconds * 1000L;
        for (final Map.Entry<String, String> entry : this.keyValues.entrySet()) {
            final Long id = existIds.get(entry.getKey());
            if (id == null) {
                final SqlParameter[] params = new SqlParameter[6];
                params[0] = new SqlParameter(TableConst.FID, Types.BIGINT, DB.genGlobalLongId());
                params[1] = new SqlParameter(TableConst.FREGION, Types.VARCHAR, this.regionKey);
                // The key goes into the FTYPE column; FKEY is not part of this insert.
                params[2] = new SqlParameter(TableConst.FTYPE, Types.VARCHAR, entry.getKey());
                params[3] = new SqlParameter(TableConst.FVALUE, Types.CLOB, entry.getValue());
                params[4] = new SqlParameter(TableConst.FCREATETIME, Types.DATE, currTime);
                params[5] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
                insertParams.add(params);
            } else {
                final SqlParameter[] params = new SqlParameter[3];
                params[0] = new SqlParameter(TableConst.FVALUE, Types.CLOB, entry.getValue());
                params[1] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
                params[2] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
                updateParams.add(params);
            }
        }
        // Updates run before inserts, each as one batch.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(DBRoute.log, TableConst.UPDATE_VALUE, updateParams);
        }
        if (!insertParams.isEmpty()) {
            DB.executeBatch(DBRoute.log, TableConst.INSERT_TYPE_VALUE, insertParams);
        }
    }

    /**
     * Created on first call and reused afterwards.
     */
    private DbCacheReader getReader() {
        if (this.reader == null) {
            this.reader = new DbCacheReader();
        }
        return this.reader;
    }

    /**
     * Maps each key that already has a row to its id; keys missing from the result are inserted by
     * execute.
     */
    private Map<String, Long> loadExistIds() {
        Map<String, Long> existIds = null;
        // The single-key case uses loadId and wraps the result in a map, so execute treats both
        // cases the same way.
        if (this.keyValues.size() == 1) {
            final String key = this.keyValues.entrySet().iterator().next().getKey();
            final Long id = this.getReader().loadId(this.regionKey, key);
            if (id == null) {
                existIds = new HashMap<String, Long>(0);
            } else {
                existIds = new HashMap<String, Long>(1);
                existIds.put(key, id);
            }
        } else {
            existIds = this.getReader().loadKeyToIds(this.regionKey, this.keyValues.keySet().toArray(new String[0]));
        }
        return existIds;
    }
}
