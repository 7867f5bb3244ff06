/*
 * Checks which cache class the factory returns for each policy: no backup gives
 * DistributeCacheAdapter, backup without per-tenant gives the wrapper, backup per tenant gives a
 * DbCacheAdapter over a DistributeCacheAdapter, and with the HA switch off the plain Redis cache.
 */
package kd.bos.cache.ha.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.database.DistributeSessionlessCacheWrapper;
import kd.bos.cache.redis.RedisSessionlessCache;

class FactoryTest extends CacheTestSupport {

	@Test
	void policyPicksTheCache() {
		assertSame(DistributeCacheAdapter.class, create(new DistributeCacheHAPolicy(false, false), true).getClass());
		assertSame(DistributeSessionlessCacheWrapper.class, create(new DistributeCacheHAPolicy(true, false), true).getClass());
		CacheAdapter perTenant = cache(true);
		assertSame(DbCacheAdapter.class, perTenant.getClass());
		assertSame(DistributeCacheAdapter.class, perTenant.getPriorityAdapter().getClass());
		assertEquals(region, perTenant.getRegionKey());

		// Switched off last, and setUpHost switches it back on before the next test.
		System.setProperty("ha.component.enable", "false");
		assertSame(RedisSessionlessCache.class, create(new DistributeCacheHAPolicy(true, true), true).getClass());
	}
}
