/*
 * Runs set and counter calls with Redis up and with Redis down, and checks that two threads, each
 * incrementing twenty times on the database cache, reach 40 between them.
 */
package kd.bos.cache.ha.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;

class SetAndCounterCacheTest extends CacheTestSupport {

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void setsHoldDistinctValues(boolean redisUp) {
		CacheAdapter cache = cache(redisUp);
		// The repeated a in one call is counted once, so 2 are added.
		assertEquals(2, cache.addToSet("set", new String[] { "a", "b", "a" }));
		assertEquals(Set.of("a", "b"), Set.of(cache.getSetValues("set")));
		assertEquals(2, cache.getSetLength("set"));
		cache.removeSetValues("set", new String[] { "a" });
		assertEquals(Set.of("b"), Set.of(cache.getSetValues("set")));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void countersCount(boolean redisUp) {
		CacheAdapter cache = cache(redisUp);
		// Starting from no key: inc gives 1, incrBy 5 gives 6, decr gives 5, and get reads the
		// counter back as the string 5.
		assertEquals(1, cache.inc("n"));
		assertEquals(6, cache.incrBy("n", 5));
		assertEquals(5, cache.decr("n"));
		assertEquals("5", cache.get("n"));
	}

	@Test
	void concurrentIncrementsOnTheDatabaseAreAllCounted() throws Exception {
		CacheAdapter cache = cache(false);
		Callable<Void> increments = () -> {
			// Each pool thread needs its own request context, as the test thread gets one in
			// setUpHost.
			RequestContext.copyAndSet(new RequestContext());
			for (int i = 0; i < 20; i++) {
				cache.inc("n");
			}
			return null;
		};
		ExecutorService pool = Executors.newFixedThreadPool(2);
		for (Future<Void> done : pool.invokeAll(List.of(increments, increments))) {
			// get rethrows any failure from a thread, so the test fails on it.
			done.get();
		}
		pool.shutdown();
		assertEquals("40", cache.get("n"));
	}
}
