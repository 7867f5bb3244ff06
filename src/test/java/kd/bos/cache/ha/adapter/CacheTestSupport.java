package kd.bos.cache.ha.adapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Makes caches the way the host does: a request context on the thread, the HA switch on, and
 * new CacheAdapterFactoryImpl().create(policy, region) for a region of each test's own.
 */
abstract class CacheTestSupport {
	/** A Redis address where nothing listens. */
	static final String DEAD_REDIS = "localhost:1";

	/**
	 * A new test instance per method gives each test its own region, so rows in t_log_dbcache are
	 * never shared.
	 */
	final String region = getClass().getSimpleName() + System.nanoTime();

	@BeforeEach
	void setUpHost() {
		// The database cache writes no row without a request context on the thread.
		RequestContext.copyAndSet(new RequestContext());
		// With this off, the factory hands back the plain Redis cache.
		System.setProperty("ha.component.enable", "true");
	}

	/** The region's cache with database backup per tenant, on Redis, or with Redis down. */
	CacheAdapter cache(boolean redisUp) {
		return (CacheAdapter) create(new DistributeCacheHAPolicy(true, true), redisUp);
	}

	DistributeSessionlessCache create(DistributeCacheHAPolicy policy, boolean redisUp) {
		if (!redisUp) {
			// Only the cache made here gets the dead address.
			System.setProperty("redis.address", DEAD_REDIS);
		}
		try {
			DistributeSessionlessCache cache = new CacheAdapterFactoryImpl().create(policy, region);
			// the Redis cache is made, and reads its address, on first use
			cache.isAvailable();
			return cache;
		} finally {
			// Cleared even when creation throws, so later caches in the JVM use the default
			// address.
			System.clearProperty("redis.address");
		}
	}

	/** The first column of what the query finds, with the test's region bound to its one parameter. */
	List<String> select(String sql) {
		// The query must have exactly one ?, which is bound to the region.
		return DB.query(DBRoute.log, new SqlBuilder().append(sql, region), rs -> {
			List<String> values = new ArrayList<>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		});
	}

	int rows() {
		// Counts only this region's rows in the main table, not list or set entries.
		return select("select fid from t_log_dbcache where fregion = ?").size();
	}
}
