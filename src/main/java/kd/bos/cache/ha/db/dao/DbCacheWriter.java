/*
 * Turns each cache write request into an IWriteAction, wraps it in a DbCacheWriteRunner, and
 * either runs it on the calling thread or hands it to a static pool shared by every writer. The
 * choice depends on the "sync" variable of the OperateOption held by the instance. List, key-value
 * and type-key-value puts, removals and expiry updates follow that switch. The increment methods
 * always run inline because their result is read back from the action. Caller timeouts of zero or
 * less are replaced by WriteHelper's default before the action is built, and clearOvertimeValues
 * calls WriteHelper directly inside its own transaction.
 */
package kd.bos.cache.ha.db.dao;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class DbCacheWriter {
    /**
     * Static pool created with size 4 and named after this class, so asynchronous writes from
     * every instance share the same workers.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(DbCacheWriter.class.getName(), 4);
    /**
     * Holds the variables read by isSync; while it is null, every switchable write goes to the
     * pool.
     */
    private OperateOption option;

    public DbCacheWriter() {
    }

    public DbCacheWriter(final OperateOption option) {
        this.option = option;
    }

    public void setOption(final OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    /**
     * Only the exact string "true" under variable "sync" selects inline execution; a null option
     * or any other value, such as "TRUE", gives false because equals is case-sensitive.
     */
    public boolean isSync() {
        if (this.getOption() == null) {
            return false;
        }
        return "true".equals(this.getOption().getVariableValue("sync", "false"));
    }

    /**
     * In sync mode this returns whatever AddListAction reports as the list length after running;
     * when queued the action has not run yet, so the number of values passed is returned instead,
     * e.g. 3 for a three-element array.
     */
    public int addList(final String regionKey, final String key, final String[] values, final int timeoutSeconds) {
        // A non-positive timeout means "use the default": 0 and -1 both become
        // WriteHelper.getDefaultTimeout().
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final AddListAction action = new AddListAction(regionKey, key, values, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
            return action.getListLength();
        }
        threadPool.execute(writeRunner);
        return values.length;
    }

    /**
     * Always uses the default timeout and always returns values.length, whether the insert ran
     * inline or was queued.
     */
    public int insertList(final String regionKey, final String key, final int index, final String[] values) {
        final InsertListAction action = new InsertListAction(regionKey, key, index, values, WriteHelper.getDefaultTimeout());
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
        return values.length;
    }

    /**
     * No caller timeout is taken here; the action always gets the default.
     */
    public void setListObject(final String regionKey, final String key, final int index, final String value) {
        final SetListObjectAction action = new SetListObjectAction(regionKey, key, index, value, WriteHelper.getDefaultTimeout());
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Uses RemoveListObjectAction with a length of 1, the same action that removeListObjects uses
     * for a range.
     */
    public void removeListObject(final String regionKey, final String key, final int index) {
        final RemoveListObjectAction action = new RemoveListObjectAction(regionKey, key, index, 1);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    public void removeListObjects(final String regionKey, final String key, final int index, final int length) {
        final RemoveListObjectAction action = new RemoveListObjectAction(regionKey, key, index, length);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Stores a plain key through PutKeyValueAction; the overloads that take a type go through
     * PutTypeKeyValueAction instead.
     */
    public void put(final String regionKey, final String key, final String value, final int timeoutSeconds) {
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final PutKeyValueAction action = new PutKeyValueAction(regionKey, key, value, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Writes every map entry under one type in a single action, so all entries share one lock key
     * and one expiry.
     */
    public void put(final String regionKey, final String type, final Map<String, String> keyValues, final int timeoutSeconds) {
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final PutTypeKeyValueAction action = new PutTypeKeyValueAction(regionKey, type, keyValues, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Single-entry form of the map overload above.
     */
    public void put(final String regionKey, final String type, final String key, final String value, final int timeoutSeconds) {
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final PutTypeKeyValueAction action = new PutTypeKeyValueAction(regionKey, type, key, value, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    public void remove(final String regionKey, final String key) {
        final RemoveKeyValueAction action = new RemoveKeyValueAction(regionKey, key);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    public void remove(final String regionKey, final String[] keys) {
        final RemoveKeyValueAction action = new RemoveKeyValueAction(regionKey, keys);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Wraps the single key in a one-element array so it takes the same path as the multi-key
     * overload.
     */
    public void remove(final String regionKey, final String type, final String key) {
        final RemoveTypeKeyValueAction action = new RemoveTypeKeyValueAction(regionKey, type, new String[] { key });
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    public void remove(final String regionKey, final String type, final String[] keys) {
        final RemoveTypeKeyValueAction action = new RemoveTypeKeyValueAction(regionKey, type, keys);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Builds the action without keys; what the two-argument RemoveTypeKeyValueAction removes is
     * decided by that class.
     */
    public void removeType(final String regionKey, final String type) {
        final RemoveTypeKeyValueAction action = new RemoveTypeKeyValueAction(regionKey, type);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Runs inline regardless of isSync, because the new value is read from the action after
     * execute; an action that had not run yet would still report its initial 0.
     */
    public long inc(final String regionKey, final String key, final int timeoutSeconds) {
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final IncrAction action = new IncrAction(regionKey, key, 1, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        writeRunner.execute();
        return action.getNewVal();
    }

    /**
     * Unlike inc, the amount is supplied by the caller and the timeout is always the default; a
     * negative amount decrements.
     */
    public long incrBy(final String regionKey, final String key, final int amount) {
        final IncrAction action = new IncrAction(regionKey, key, amount, WriteHelper.getDefaultTimeout());
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        writeRunner.execute();
        return action.getNewVal();
    }

    /**
     * Package-private counterpart of inc that passes -1.
     */
    long decr(final String regionKey, final String key, final int timeoutSeconds) {
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final IncrAction action = new IncrAction(regionKey, key, -1, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        writeRunner.execute();
        return action.getNewVal();
    }

    /**
     * Resets the expiry of an existing key or type to the call time plus the timeout; a key or
     * type with no row is left alone.
     */
    public void expireAfter(final String regionKey, final String keyOrType, final int timeoutSeconds) {
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final ExpireAfterAction action = new ExpireAfterAction(regionKey, keyOrType, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Builds and dispatches the same action as expireAfter, with the same sync switch.
     */
    public void expireAfterImmediateEffect(final String regionKey, final String keyOrType, final int timeoutSeconds) {
        final int seconds = (timeoutSeconds > 0) ? timeoutSeconds : WriteHelper.getDefaultTimeout();
        final ExpireAfterAction action = new ExpireAfterAction(regionKey, keyOrType, seconds);
        final DbCacheWriteRunner writeRunner = new DbCacheWriteRunner(action);
        if (this.isSync()) {
            writeRunner.execute();
        } else {
            threadPool.execute(writeRunner);
        }
    }

    /**
     * Always runs on the caller's thread, inside a transaction opened by TX.requiresNew that is
     * separate from any transaction the caller holds; try-with-resources closes the handle.
     */
    public void clearOvertimeValues() {
        try (final TXHandle h = TX.requiresNew()) {
            WriteHelper.clearOvertimeValues();
        }
    }
}
