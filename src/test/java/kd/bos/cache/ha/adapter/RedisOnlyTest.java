/*
 * Covers calls only Redis can answer: a Lua script through eval, commands queued in pipelined
 * mode, and isAvailable on a live and on a dead address. It also checks that a
 * DistributeCacheAdapter with a priority adapter still writes to its region's Redis cache on sync,
 * and that one on its own gives defaults when Redis is down.
 */
package kd.bos.cache.ha.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;

class RedisOnlyTest extends CacheTestSupport {

	@Test
	void evalPipelineAndAvailability() {
		CacheAdapter cache = cache(true);
		assertEquals("v", cache.eval("redis.call('SET', KEYS[1], ARGV[1]); return redis.call('GET', KEYS[1])", "k", List.of("v")));
		assertEquals("v", cache.get("k"));

		cache.pipelinedMode();
		cache.put("p", "1");
		cache.get("p");
		// In pipelined mode put and get are only queued, and syncAndReturn gives their replies in
		// order: OK for the SET, 1 for the GET.
		assertEquals(List.of("OK", "1"), cache.syncAndReturn());
		cache.singleMode();

		assertTrue(cache.isAvailable());
		assertFalse(cache(false).isAvailable());
	}

	@Test
	void syncFlushesTheDistributedCacheBehindAPriorityAdapter() {
		DistributeCacheAdapter cache = (DistributeCacheAdapter) create(new DistributeCacheHAPolicy(false, false), true);
		// The priority adapter is over another region, so the value read at the end from this
		// region's plain cache must come from this adapter's own sync.
		cache.setPriorityAdapter(new DistributeCacheAdapter(region + "-priority", null));
		cache.pipelinedMode();
		cache.put("q", "2");
		cache.syncAndReturn();
		assertEquals("2", CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).get("q"));
		cache.singleMode();
	}

	@Test
	void distributeCacheAdapterAloneReturnsDefaultsWhileRedisIsDown() {
		DistributeCacheAdapter cache = (DistributeCacheAdapter) create(new DistributeCacheHAPolicy(false, false), false);
		cache.put("k", "v");
		// Redis is down, so the put lands nowhere and the reads give null, an empty array and
		// zeros rather than throwing.
		assertNull(cache.get("k"));
		assertArrayEquals(new String[0], cache.getList("list"));
		assertEquals(0, cache.getListLength("list"));
		assertEquals(0L, cache.inc("n"));
		assertFalse(cache.contains("k"));
	}
}
