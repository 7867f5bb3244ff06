package kd.bos.cache;

import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * Stand-in for the host platform's cache factory: every region's cache is the host's Redis cache.
 */
public class CacheFactoryImpl extends CacheFactory {

	public DistributeSessionlessCache create(DistributeCacheHAPolicy distributeCacheHAPolicy, String regionKey) {
		return getDistributeSessionlessCache(regionKey);
	}

	@Override
	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return getDistributeSessionlessCache("");
	}

	@Override
	public DistributeSessionlessCache getDistributeSessionlessCache(String regionKey) {
		return new RedisSessionlessCache(regionKey);
	}
}
