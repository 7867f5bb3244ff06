/*
 * Removes a run of elements from a stored list and closes the gap they leave. It finds the list's
 * main-table id, deletes the entry rows by their 1-based sequence, then shifts the later rows
 * down. Both steps run inside a new transaction, so a failure rolls back both.
 */
package kd.bos.cache.ha.db.dao;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * list-value形式的删除操作<br>
 * 移除list中指定范围的元素
 *
 */
class RemoveListObjectAction implements IWriteAction {

    private String regionKey;
    private String key;
    private int index;
    private int length;
    
    public RemoveListObjectAction(String regionKey, String key, int index, int length) {
        this.regionKey = regionKey;
        this.key = key;
        this.index = index;
        this.length = length;
    }


    private boolean validate() {
        if(this.regionKey == null
                || this.key == null
                || "".equals(this.key)
                || this.index < 0
                || this.length <= 0){
            return false;
        }
        return true;
    }

    @Override
    public String getLockKey() {
        return WriteHelper.getLockKey(regionKey, key);
    }

    @Override
    public void execute() {
        if(!this.validate())
            return;

        DbCacheReader reader = new DbCacheReader();
        Long id = reader.loadId(regionKey, key);
        if(id == null)
            return;

        // Index is 0-based and fseq is 1-based: index 2 with length 3 deletes fseq 3 to 5.
        int beginSeq = index+1;//删除右闭区间的seq范围，删除beginSeq~EndSeq之间的seq值 
        int endSeq = index+length;
        
        try(TXHandle h = TX.requiresNew(RemoveListObjectAction.class.getSimpleName())) {
            try {
                WriteHelper.deleteListValues(id, beginSeq, endSeq);
                // After the delete, only rows past endSeq remain at or above beginSeq, so adding
                // -length moves fseq 6 to 3 and keeps the list contiguous.
                WriteHelper.updateListSeq(id, beginSeq, -length);
            }catch(Exception ex) {
                // Marks the new transaction for rollback before rethrowing, so neither the delete
                // nor the shift is kept.
                h.markRollback();
                throw ex;
            }
        }
    }
    
}
