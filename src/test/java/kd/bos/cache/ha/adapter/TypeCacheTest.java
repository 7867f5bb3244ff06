/*
 * Checks types, keys that hold their own key-value maps, and byte values and hashes, with Redis up
 * and with Redis down. It covers puts of a map and of single keys, reads of one, several or all
 * keys, key listing by prefix, contains, removals, and byte-array fields.
 */
package kd.bos.cache.ha.adapter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TypeCacheTest extends CacheTestSupport {

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void typesHoldKeyValues(boolean redisUp) {
		CacheAdapter cache = cache(redisUp);
		cache.put("type", Map.of("a1", "1", "a2", "2"));
		cache.put("type", "b", "3");
		// A second type, so the test can see that reads and removals stay within one type.
		cache.put("other", "c", "4");

		assertEquals("3", cache.get("type", "b"));
		// A missing key gives null in its place, so the answer stays aligned with the keys asked.
		assertEquals(Arrays.asList("1", null, "3"), cache.get("type", new String[] { "a1", "x", "b" }));
		assertEquals(Map.of("a1", "1", "a2", "2", "b", "3"), cache.getAll("type"));
		assertEquals(Set.of("a1", "a2", "b"), new HashSet<>(cache.getKeys("type")));
		// Prefix a inside type picks a1 and a2 but not b.
		assertEquals(Set.of("a1", "a2"), new HashSet<>(cache.getKeysWithPrefix("type", "a")));
		// Without a type the prefix is matched against the names this region holds; ty matches
		// type and not other.
		assertEquals(Set.of("type"), new HashSet<>(cache.getKeysWithPrefix("ty")));
		assertTrue(cache.contains("type", "b"));
		assertFalse(cache.contains("type", "c"));

		cache.remove("type", "b");
		assertFalse(cache.contains("type", "b"));
		cache.remove("type", new String[] { "a1", "a2" });
		// Removing every key leaves an empty map, not null.
		assertEquals(Map.of(), cache.getAll("type"));
		cache.removeType("other");
		assertEquals(List.of(), cache.getKeys("other"));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void byteValuesAndHashes(boolean redisUp) {
		CacheAdapter cache = cache(redisUp);
		cache.put("bytes", "v".getBytes(UTF_8));
		assertArrayEquals("v".getBytes(UTF_8), cache.getByteValue("bytes"));

		cache.hset("hash", "f1".getBytes(UTF_8), "1".getBytes(UTF_8));
		Map<byte[], byte[]> more = new HashMap<>();
		more.put("f2".getBytes(UTF_8), "2".getBytes(UTF_8));
		cache.hmset("hash", more);
		assertArrayEquals("1".getBytes(UTF_8), cache.hget("hash", "f1".getBytes(UTF_8)));
		// byte[] compares by identity, so each field and value is turned into a string before the
		// contents are compared.
		Set<String> all = new TreeSet<>();
		cache.hgetAll("hash").forEach((field, value) -> all.add(new String(field, UTF_8) + "=" + new String(value, UTF_8)));
		assertEquals(Set.of("f1=1", "f2=2"), all);
		// Values come back in the order the fields were asked for, f2 then f1.
		List<byte[]> values = cache.hmget("hash", "f2".getBytes(UTF_8), "f1".getBytes(UTF_8));
		assertEquals("2", new String(values.get(0), UTF_8));
		assertEquals("1", new String(values.get(1), UTF_8));
	}
}
