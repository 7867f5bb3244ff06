/*
 * Hands out two lazily created, process-wide IDbCache singletons: the database-backed DbCacheImpl,
 * or the no-op DbCacheEmptyImpl when get(false) is called. Each field is set once under
 * double-checked locking on the class monitor.
 */
package kd.bos.cache.ha.db;

import kd.bos.cache.ha.db.dao.DbCacheEmptyImpl;
import kd.bos.cache.ha.db.dao.DbCacheImpl;

public class DbCacheFactory {
	/**
	 * volatile is needed so that another thread reading this field outside the lock sees a fully
	 * constructed instance.
	 */
	private static volatile IDbCache dbCache;
	private static volatile IDbCache emptyDbCache;

	private DbCacheFactory() {
	}

	public static IDbCache get() {
		if (dbCache == null) {
			synchronized (DbCacheFactory.class) {
				if (dbCache == null) {
					dbCache = new DbCacheImpl();
				}
			}
		}
		return dbCache;
	}
	
	/**
	 * get(true) behaves like get() and shares the dbCache field, so both return the same instance.
	 */
	public static IDbCache get(boolean enable) {
		if(enable){
			if (dbCache == null) {
				synchronized (DbCacheFactory.class) {
					if (dbCache == null) {
						dbCache = new DbCacheImpl();
					}
				}
			}
			return dbCache;
		}else{
			if (emptyDbCache == null) {
				synchronized (DbCacheFactory.class) {
					if (emptyDbCache == null) {
						emptyDbCache = new DbCacheEmptyImpl();
					}
				}
			}
			return emptyDbCache;
		}
	}
}
