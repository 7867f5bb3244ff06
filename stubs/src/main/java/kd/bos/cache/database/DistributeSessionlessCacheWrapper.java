package kd.bos.cache.database;

import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * Stand-in for the host platform's cache of regions with database backup that are not per tenant:
 * a plain stand-in over the host's Redis cache.
 */
public class DistributeSessionlessCacheWrapper extends RedisSessionlessCache {

	public DistributeSessionlessCacheWrapper(String regionKey) {
		super(regionKey);
	}
}
