/*
 * Runs the same list calls with Redis up and with Redis down, checking the contents after each
 * step. In the database case it also checks that the entry rows stay numbered 1..n after inserts
 * and removals.
 */
package kd.bos.cache.ha.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ListCacheTest extends CacheTestSupport {

	private List<String> list(CacheAdapter cache) {
		return List.of(cache.getList("list"));
	}

	/** With Redis down, the list's sequence numbers in the database stay 1..n. */
	private void assertSeqs(boolean redisUp, int length) {
		if (!redisUp) {
			List<String> seqs = select("select e.fseq from t_log_dbcacheentry e join t_log_dbcache m on m.fid = e.fid"
					+ " where m.fregion = ? order by e.fseq");
			assertEquals(length, seqs.size());
			for (int i = 0; i < length; i++) {
				assertEquals(String.valueOf(i + 1), seqs.get(i));
			}
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void listsKeepTheirOrder(boolean redisUp) {
		CacheAdapter cache = cache(redisUp);
		assertEquals(3, cache.addList("list", new String[] { "a", "b", "c" }));
		// Inserting at index 1 puts x and y before b, giving a, x, y, b, c.
		cache.insertList("list", 1, new String[] { "x", "y" });
		assertEquals(List.of("a", "x", "y", "b", "c"), list(cache));
		assertSeqs(redisUp, 5);

		cache.setListObject("list", 0, "A");
		// The range is (index 1, length 2), so elements 1 and 2, x and y.
		assertEquals(List.of("x", "y"), List.of(cache.getList("list", 1, 2)));
		assertEquals("A", cache.getListObject("list", 0));

		// Removing index 2 (y) leaves A, x, b, c, and removing two items from index 1 (x and b)
		// then leaves A, c.
		cache.removeListObject("list", 2);
		assertEquals(List.of("A", "x", "b", "c"), list(cache));
		cache.removeListObjects("list", 1, 2);
		assertEquals(List.of("A", "c"), list(cache));
		assertEquals(2, cache.getListLength("list"));
		assertSeqs(redisUp, 2);

		((DbCacheAdapter) cache).resetList("list", new String[] { "p", "q" }, 60, TimeUnit.SECONDS);
		assertEquals(List.of("p", "q"), list(cache));
	}
}
