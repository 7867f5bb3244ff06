/*
 * Uses the database cache directly: a put with no option is expected to land later, so the test
 * polls for it; a put with no request context leaves no row; and a cache got as disabled answers
 * null and zero and writes nothing the enabled cache can see.
 */
package kd.bos.cache.ha.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;

class DbCacheTest {
	private final String region = "DbCacheTest" + System.nanoTime();

	@BeforeEach
	void setRequestContext() {
		RequestContext.copyAndSet(new RequestContext());
	}

	@Test
	void writeWithNoOptionIsDoneOnThePoolAndReadBackOnceDone() throws InterruptedException {
		IDbCache cache = DbCacheFactory.get();
		cache.put(region, "k", "v", null);
		// Polls up to 100 times, 50 ms apart, about five seconds, until the value can be read.
		for (int i = 0; i < 100 && cache.get(region, "k", null) == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("v", cache.get(region, "k", null));
	}

	@Test
	void writeWithoutRequestContextLeavesNoRow() {
		OperateOption sync = OperateOption.create();
		// With the sync option set the test reads at once, without polling.
		sync.setVariableValue("sync", "true");
		RequestContext.copyAndSet(null);
		DbCacheFactory.get().put(region, "k", "v", sync);
		assertNull(DbCacheFactory.get().get(region, "k", null));
	}

	@Test
	void disabledCacheAnswersNothing() {
		IDbCache cache = DbCacheFactory.get(false);
		cache.put(region, "k", "v", null);
		assertNull(cache.get(region, "k", null));
		assertEquals(0, cache.addList(region, "list", new String[] { "a" }, null));
		assertNull(DbCacheFactory.get(true).get(region, "k", null));
	}
}
