/*
 * Adds a signed amount to a numeric value stored as text. It reads the current row first, then
 * either updates that row or inserts a new one, giving it a fresh expiry. The result is kept in
 * newVal for the caller to read after execute.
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
 * 自增操作
 */
class IncrAction implements IWriteAction {
    private String regionKey;
    private String key;
    private int amount;
    private long timeoutSeconds;
    /**
     * Stays 0 until execute computes a value, including when validation fails.
     */
    private long newVal;

    public IncrAction(final String regionKey, final String key, final int amount, final int timeoutSeconds) {
        this.newVal = 0L;
        this.regionKey = regionKey;
        this.key = key;
        this.amount = amount;
        this.timeoutSeconds = timeoutSeconds;
    }

    private boolean validate() {
        return this.regionKey != null && this.key != null && !"".equals(this.key);
    }

    @Override
    public String getLockKey() {
        return WriteHelper.getLockKey(this.regionKey, this.key);
    }

    @Override
    public void execute() {
        if (!this.validate()) {
            return;
        }
        final DbCacheReader reader = new DbCacheReader();
        // A missing row, or a row whose value loads as null, counts as 0, so decrementing an
        // absent key stores -1.
        long oldVal = 0L;
        final Long id = reader.loadId(this.regionKey, this.key);
        if (id != null) {
            final String oldValStr = reader.load(this.regionKey, this.key);
            if (oldValStr != null) {
                // A stored value that is not a decimal long makes Long.parseLong throw
                // NumberFormatException before anything is written.
                oldVal = Long.parseLong(oldValStr);
            }
        }
        this.newVal = oldVal + this.amount;
        final List<Object[]> updateParams = new ArrayList<Object[]>(1);
        final List<Object[]> insertParams = new ArrayList<Object[]>(1);
        final Date currTime = WriteHelper.getCurrTime();
        // Expiry in epoch milliseconds: a 60-second timeout at time T ms gives T + 60000.
        final long overtime = currTime.getTime() + this.timeoutSeconds * 1000L;
        // A new row stores the key in the FTYPE column with no FKEY, the same layout
        // PutKeyValueAction uses for plain keys.
        if (id == null) {
            final SqlParameter[] params = new SqlParameter[6];
            params[0] = new SqlParameter(TableConst.FID, Types.BIGINT, DB.genGlobalLongId());
            params[1] = new SqlParameter(TableConst.FREGION, Types.VARCHAR, this.regionKey);
            params[2] = new SqlParameter(TableConst.FTYPE, Types.VARCHAR, this.key);
            params[3] = new SqlParameter(TableConst.FVALUE, Types.CLOB, String.valueOf(this.newVal));
            params[4] = new SqlParameter(TableConst.FCREATETIME, Types.DATE, currTime);
            params[5] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
            insertParams.add(params);
        } else {
            final SqlParameter[] params = new SqlParameter[3];
            params[0] = new SqlParameter(TableConst.FVALUE, Types.CLOB, String.valueOf(this.newVal));
            params[1] = new SqlParameter(TableConst.FOVERTIME, Types.BIGINT, overtime);
            params[2] = new SqlParameter(TableConst.FID, Types.BIGINT, id);
            updateParams.add(params);
        }
        // After validation exactly one of the two lists holds a row, so exactly one
        // single-statement batch runs.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(DBRoute.log, TableConst.UPDATE_VALUE, updateParams);
        }
        if (!insertParams.isEmpty()) {
            DB.executeBatch(DBRoute.log, TableConst.INSERT_TYPE_VALUE, insertParams);
        }
    }

    public long getNewVal() {
        return this.newVal;
    }
}
