package kd.bos.cache.ha.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringCacheTest extends CacheTestSupport {

	@Test
	void valueIsReadBackFromRedisAndFromTheDatabaseWhileRedisIsDown() {
		CacheAdapter cache = cache(true);
		cache.put("k1", "on redis");
		assertEquals("on redis", cache.get("k1"));
		assertEquals(0, rows());

		CacheAdapter fallback = cache(false);
		fallback.put("k2", "in the database");
		assertEquals("in the database", fallback.get("k2"));
		assertEquals(1, rows());
	}
}
