/*
 * Chooses the distributed cache implementation for a region from the HA policy, with the
 * ha.component.enable system property switching the HA variants on.
 */
package kd.bos.cache.ha.adapter;

import kd.bos.cache.CacheFactoryImpl;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.database.DistributeSessionlessCacheWrapper;

/**
 * 混合分布式缓存工厂
 */
public class CacheAdapterFactoryImpl extends CacheFactoryImpl {

	@Override
	public DistributeSessionlessCache create(DistributeCacheHAPolicy distributeCacheHAPolicy, String regionKey) {
		DistributeSessionlessCache cache;
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// an unset property or any other text falls back to the parent factory.
		if (Boolean.getBoolean("ha.component.enable")) {
			if (distributeCacheHAPolicy.isDbBackup()) {
				// 是否分租户, 是否需要二级缓存
				if (distributeCacheHAPolicy.isTenantable()) {					
					// Tenant-aware database backup: a DbCacheAdapter built over a single-tier
					// DistributeCacheAdapter, which has no priority adapter of its own.
					cache = new DbCacheAdapter(regionKey, new DistributeCacheAdapter(regionKey, null));
				} else {
					cache = new DistributeSessionlessCacheWrapper(regionKey);
				}
			} else {
				// Without database backup, the result is a single-tier adapter over the region's
				// distributed cache.
				cache = new DistributeCacheAdapter(regionKey, null);
			}
		} else {
			cache = super.getDistributeSessionlessCache(regionKey);
		}
		return cache;
	}
}
