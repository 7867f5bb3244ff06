/*
 * Checks string puts, reads, contains and removes on both backends, with rows written only when
 * Redis is down and deleted again on remove. It also checks that a repeat put updates one row,
 * that writes with an empty key, a negative index or no values write nothing, and that a write
 * Redis refuses goes to the database.
 */
package kd.bos.cache.ha.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class StringCacheTest extends CacheTestSupport {

	/** On Redis the database gets no rows; with Redis down the same calls write rows and read them back. */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void stringsArePutReadAndRemoved(boolean redisUp) {
		CacheAdapter cache = cache(redisUp);
		cache.put("a", "1");
		cache.put("b", "2", 60);
		cache.put("c", "3", 1, TimeUnit.MINUTES);
		assertEquals("1", cache.get("a"));
		assertEquals("2", cache.get("b"));
		assertEquals("3", cache.get("c"));
		assertTrue(cache.contains("a"));
		assertFalse(cache.contains("x"));
		assertEquals(redisUp ? 0 : 3, rows());

		cache.remove("a");
		assertNull(cache.get("a"));
		assertFalse(cache.contains("a"));
		cache.remove(new String[] { "b", "c" });
		assertNull(cache.get("b"));
		assertNull(cache.get("c"));
		// Zero in both cases: with Redis down the removes delete the rows as well.
		assertEquals(0, rows());
	}

	@Test
	void laterPutOfTheSameKeyUpdatesItsRow() {
		CacheAdapter cache = cache(false);
		cache.put("a", "1");
		cache.put("a", "2");
		assertEquals("2", cache.get("a"));
		// The second put replaces the row rather than adding one.
		assertEquals(1, rows());
	}

	@Test
	void writesWithAnEmptyKeyNegativeIndexOrNoValuesArePassedOver() {
		CacheAdapter cache = cache(false);
		cache.put("", "1");
		// An empty field key under type t.
		cache.put("t", "", "1");
		cache.addList("list", new String[0]);
		cache.insertList("list", -1, new String[] { "x" });
		assertEquals(0, rows());
	}

	/** Redis answers, but a call fails (WRONGTYPE on a string key): that write and its read go to the database. */
	@Test
	void failingRedisCallSendsTheWriteToTheDatabase() {
		CacheAdapter cache = cache(true);
		cache.put("s1", "string");
		cache.put("s2", "string");

		// s1 is a Redis string, so the field write fails there; the test expects it in a database
		// row whose ftype is s1 and fkey is field, and the read served from there.
		cache.put("s1", "field", "value");
		assertEquals("value", cache.get("s1", "field"));
		assertEquals(List.of("field"), select("select fkey from t_log_dbcache where fregion = ? and ftype = 's1'"));

		// The list on the string key s2 goes the same way, while the string in s2 still reads from
		// Redis.
		assertEquals(2, cache.addList("s2", new String[] { "a", "b" }));
		assertEquals(List.of("a", "b"), List.of(cache.getList("s2")));
		assertEquals("string", cache.get("s2"));
	}
}
