/*
 * Contract for each write: a lock key and the database change itself.
 */
package kd.bos.cache.ha.db.dao;

/**
 * 各种数据变更动作
 */
interface IWriteAction {
    String getLockKey();

    void execute();
}
