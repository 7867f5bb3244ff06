package kd.bos.cache;

/**
 * Stand-in for the host platform's cache factory.
 */
public abstract class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactoryImpl();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public abstract DistributeSessionlessCache getDistributeSessionlessCache();

	public abstract DistributeSessionlessCache getDistributeSessionlessCache(String regionKey);
}
