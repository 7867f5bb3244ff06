/*
 * Checks expiry on a cache with Redis up and on one with Redis down over the same region: keys a
 * and b, given one second, read as null after 1.5 seconds while kept survives, and the expired
 * database rows stay until clearOvertimeValues deletes them.
 */
package kd.bos.cache.ha.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ha.db.DbCacheFactory;

class ExpiryTest extends CacheTestSupport {

	@Test
	void expiredValuesVanishOnBothAndAreCleared() throws InterruptedException {
		CacheAdapter redis = cache(true);
		CacheAdapter database = cache(false);
		for (CacheAdapter cache : new CacheAdapter[] { redis, database }) {
			cache.put("a", "1");
			cache.put("b", "2");
			cache.put("kept", "3");
			cache.expireAfter("a", 1);
			cache.expireAfterImmediateEffect("b", 1, TimeUnit.SECONDS);
			assertEquals("1", cache.get("a"));
		}
		Thread.sleep(1500);
		for (CacheAdapter cache : new CacheAdapter[] { redis, database }) {
			assertNull(cache.get("a"));
			assertNull(cache.get("b"));
			assertEquals("3", cache.get("kept"));
		}
		// The three rows are a, b and kept from the Redis-down cache; clearing removes the two
		// expired ones, leaving 1.
		assertEquals(3, rows());
		DbCacheFactory.get().clearOvertimeValues();
		assertEquals(1, rows());
	}
}
