/*
 * Moves the expiry of an existing row to the construction time plus the timeout. It finds the row
 * id by region and key or type and does nothing if no row exists.
 */
package kd.bos.cache.ha.db.dao;

import java.util.Date;

class ExpireAfterAction implements IWriteAction {
    private String regionKey;
    private String keyOrType;
    private Date currTime;
    private long timeoutSecond;

    public ExpireAfterAction(final String regionKey, final String keyOrType, final int timeoutSecond) {
        // Captured here rather than in execute, so a run delayed in the pool still counts from the
        // original call.
        this.currTime = WriteHelper.getCurrTime();
        this.regionKey = regionKey;
        this.keyOrType = keyOrType;
        this.timeoutSecond = timeoutSecond;
    }

    private boolean validate() {
        return this.regionKey != null && this.keyOrType != null && !"".equals(this.keyOrType);
    }

    @Override
    public String getLockKey() {
        return WriteHelper.getLockKey(this.regionKey, this.keyOrType);
    }

    @Override
    public void execute() {
        // A null region, or a null or empty key, makes the action a silent no-op.
        if (!this.validate()) {
            return;
        }
        final DbCacheReader reader = new DbCacheReader();
        final Long id = reader.loadId(this.regionKey, this.keyOrType);
        if (id != null) {
            WriteHelper.updateListOvertime(id, this.currTime, this.timeoutSecond);
        }
    }
}
