/*
 * Inserts values into a list at a zero-based index inside its own transaction. If the list is
 * absent it first creates the list's header row; otherwise it refreshes the expiry and calls
 * updateListSeq before the new values are written.
 */
package kd.bos.cache.ha.db.dao;

import java.util.Arrays;
import java.util.Date;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 往指定位置插入元素
 */
class InsertListAction implements IWriteAction {
    private String regionKey;
    private String type;
    private int index;
    private String[] values;
    private Date currTime;
    private long timeoutSeconds;

    public InsertListAction(final String regionKey, final String type, final int index, final String[] values, final int timeoutSeconds) {
        this.currTime = WriteHelper.getCurrTime();
        this.regionKey = regionKey;
        this.type = type;
        this.index = index;
        if (values == null) {
            this.values = new String[0];
        } else {
            // Copied so later changes to the caller's array do not affect a queued action; null
            // becomes an empty array, which validate rejects.
            this.values = Arrays.copyOf(values, values.length);
        }
        this.timeoutSeconds = timeoutSeconds;
    }

    private boolean validate() {
        return this.regionKey != null && this.type != null && !"".equals(this.type) && this.index >= 0 && this.values != null && this.values.length != 0;
    }

    @Override
    public String getLockKey() {
        return WriteHelper.getLockKey(this.regionKey, this.type);
    }

    @Override
    public void execute() {
        if (!this.validate()) {
            return;
        }
        final DbCacheReader reader = new DbCacheReader();
        Long id = reader.loadId(this.regionKey, this.type);
        // Index 0 gives beginSeq 1, and index 2 gives 3.
        final int beginSeq = this.index + 1;
        try (final TXHandle h = TX.requiresNew(InsertListAction.class.getSimpleName())) {
            try {
                if (id == null) {
                    id = WriteHelper.insertListType(this.regionKey, this.type, this.currTime, this.timeoutSeconds);
                } else {
                    WriteHelper.updateListOvertime(id, this.currTime, this.timeoutSeconds);
                    // Called with beginSeq and the count of new values before those values are
                    // written starting at beginSeq.
                    WriteHelper.updateListSeq(id, beginSeq, this.values.length);
                }
                WriteHelper.insertListValues(id, beginSeq, this.values, this.currTime, this.timeoutSeconds);
            } catch (Exception e) {
                // Marks the whole transaction for rollback so header, sequence and value changes
                // are undone together, then rethrows.
                h.markRollback();
                throw e;
            }
        }
    }
}
