/*
 * Replaces one element of an existing list and renews the list's expiry. execute resolves the
 * list's id, then refreshes the expiry on the header and on every entry. After that it writes the
 * new value at the converted sequence. When no list is found it does nothing.
 */
package kd.bos.cache.ha.db.dao;

import java.util.Date;

/**
 * list-value形式的更新操作<br>
 * 如果存在指定key的数据，更新指定位置的数据<br>
 * 如果不存在指定key的数据，不做任何操作
 *
 */
class SetListObjectAction implements IWriteAction {

    private String regionKey;
    private String key;
    private int index;
    private String value;
    /**
     * Captured when the action is built, so the expiry counts from construction, not from when
     * execute runs.
     */
    private Date currTime = WriteHelper.getCurrTime();
    private long timeoutSeconds;
    
    /**
     * @param regionKey
     * @param key
     * @param index 下标，从0开始
     * @param value 新值
     * @param timeoutSeconds
     */
    public SetListObjectAction(String regionKey, String key, int index, String value, int timeoutSeconds) {
        this.regionKey = regionKey;
        this.key = key;
        this.index = index;
        this.value = value;
        this.timeoutSeconds = timeoutSeconds;
    }

    private boolean validate() {
        // value must be non-null; an empty string passes.
        if(this.regionKey == null
                || this.key == null
                || "".equals(this.key)
                || this.index < 0
                || value == null){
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
        int seq = index+1;//转换为1-based，序号从1开始
        Long id = reader.loadId(regionKey, key);
        if(id != null) {
            //存在数据则更新数据
            //先更新公共过期时间
            WriteHelper.updateListOvertime(id, currTime, timeoutSeconds);
            // If no entry exists at that fseq, the update matches no rows and the list is
            // unchanged apart from its refreshed expiry.
            WriteHelper.updateListValue(id, seq, value, currTime, timeoutSeconds);
        }
    }
    
}
