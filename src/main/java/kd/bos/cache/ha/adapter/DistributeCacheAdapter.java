/*
 * Implements the distributed sessionless cache contract as a two-tier adapter: an optional
 * priority adapter is tried first, and a lazily created distributed cache from the common cache
 * factory is the second tier. Reads go through callOneBack, which returns the priority adapter's
 * answer when it succeeds and asks the own cache only after a KDException. Writes, removals,
 * counters and mode switches go through callBoth or callBothBack, which call the priority adapter
 * and then always the own cache, so both tiers receive every change. Attaching a priority adapter
 * switches it to throwing mode, while this instance's own throwException flag decides whether a
 * failure of its own cache is rethrown or replaced by a default value.
 */
package kd.bos.cache.ha.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;

/**
 * 混合分布式享元缓存
 */
class DistributeCacheAdapter implements CacheAdapter {

	/**
	 * Created on first use by getCache; volatile so the double-checked locking there publishes a
	 * fully built instance to other threads.
	 */
	private volatile DistributeSessionlessCache cache;
	/**
	 * Read only when the cache is first created, so changing it later through setRegionKey does
	 * not move an existing cache to another region.
	 */
	private String regionKey;
	/**
	 * When false, a KDException from the own cache is swallowed and the caller gets the
	 * operation's default value; false unless set.
	 */
	private boolean throwException;
	/**
	 * Tried before the own cache when present; null means every call goes straight to the own
	 * cache.
	 */
	private CacheAdapter priorityAdapter;

	/**
	 * The second null test inside the lock stops two threads that both saw null from each creating
	 * a cache; a blank region key selects the factory's default distributed cache, otherwise the
	 * region-specific one.
	 */
	public DistributeSessionlessCache getCache() {
		if (cache == null) {
			synchronized (this) {
				if (cache == null) {
					if (StringUtils.isBlank(regionKey)) {
						cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
					} else {
						cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(regionKey);
					}
				}
			}
		}
		return cache;
	}

	/**
	 * 创建混合分布式缓存
	 * @param regionKey 区域key
	 * @param priorityAdapter 优先级高的缓存代理
	 */
	public DistributeCacheAdapter(String regionKey, CacheAdapter priorityAdapter) {
		this.regionKey = regionKey;
		// A null priority adapter leaves the field null and the instance single-tier; a non-null
		// one is put in throwing mode so its failures surface as KDException for the fallback
		// catches in the call helpers.
		if (priorityAdapter != null) {
			this.priorityAdapter = priorityAdapter;
			this.priorityAdapter.setThrowException(true);
		}
	}
	
	/**
	 * Unlike the constructor, this also accepts null, which detaches the priority tier; a non-null
	 * adapter is switched to throwing mode for the same fallback reason.
	 */
	@Override
	public void setPriorityAdapter(CacheAdapter priorityAdapter) {
		this.priorityAdapter = priorityAdapter;
		if (this.priorityAdapter != null) {
			this.priorityAdapter.setThrowException(true);
		}
	}

	@Override
	public CacheAdapter getPriorityAdapter() {
		return priorityAdapter;
	}

	@Override
	public void setThrowException(boolean throwException) {
		this.throwException = throwException;
	}

	@Override
	public boolean isThrowException() {
		return throwException;
	}

	@Override
	public void setRegionKey(String regionKey) {
		this.regionKey = regionKey;
	}

	@Override
	public String getRegionKey() {
		return this.regionKey;
	}

	@Override
	public int addList(String key, String[] values) {
		// Added to both tiers; the count returned is the priority adapter's when it succeeded,
		// otherwise the own cache's, and 0 when that call failed quietly.
		return callBothBack(isUpLevel -> getPriorityAdapter().addList(key, values), isUpLevel -> {
			return getCache().addList(key, values);
		}, 0);
	}

	@Override
	public int addList(String key, String[] values, int timeoutSeconds) {
		return callBothBack(isUpLevel -> getPriorityAdapter().addList(key, values, timeoutSeconds), isUpLevel -> {
			return getCache().addList(key, values, timeoutSeconds);
		}, 0);
	}

	@Override
	public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		return callBothBack(isUpLevel -> getPriorityAdapter().addList(key, values, timeout, timeUnit),
				isUpLevel -> getCache().addList(key, values, timeout, timeUnit), 0);
	}

	public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		remove(key);
		return addList(key, values, timeout, timeUnit);
	}

	@Override
	public int insertList(String key, int index, String[] values) {
		return callBothBack(isUpLevel -> getPriorityAdapter().insertList(key, index, values),
				isUpLevel -> getCache().insertList(key, index, values), 0);
	}

	@Override
	public void setListObject(String key, int index, String value) {
		// Written to both tiers; a failure of the priority adapter only shows as the own cache
		// being called with isUpLevel true.
		callBoth(isUpLevel -> getPriorityAdapter().setListObject(key, index, value),
				isUpLevel -> getCache().setListObject(key, index, value));
	}

	@Override
	public String[] getList(String key) {
		// The own cache is asked only after a KDException from the priority adapter; an empty
		// array is the quiet-failure default.
		return callOneBack(isUpLevel -> getPriorityAdapter().getList(key), isUpLevel -> {
			return getCache().getList(key);
		}, new String[0]);
	}

	@Override
	public String[] getList(String key, int index, int length) {
		return callOneBack(isUpLevel -> getPriorityAdapter().getList(key, index, length),
				isUpLevel -> getCache().getList(key, index, length), new String[0]);
	}

	@Override
	public String getListObject(String key, int index) {
		// Null is both the quiet-failure default and a possible real answer, so callers cannot
		// tell the two apart.
		return callOneBack(isUpLevel -> getPriorityAdapter().getListObject(key, index),
				isUpLevel -> getCache().getListObject(key, index), null);
	}

	@Override
	public void removeListObject(String key, int index) {
		callBoth(isUpLevel -> {
			getPriorityAdapter().removeListObject(key, index);
		}, isUpLevel -> {
			getCache().removeListObject(key, index);
		});
	}

	@Override
	public void removeListObjects(String key, int index, int length) {
		callBoth(isUpLevel -> getPriorityAdapter().removeListObjects(key, index, length),
				isUpLevel -> getCache().removeListObjects(key, index, length));
	}

	@Override
	public int getListLength(String key) {
		// A 0 result cannot distinguish an empty list from a swallowed failure.
		return callOneBack(isUpLevel -> getPriorityAdapter().getListLength(key), isUpLevel -> {
			return getCache().getListLength(key);
		}, 0);
	}

	@Override
	public int addToSet(String key, String[] values) {
		return callBothBack(isUpLevel -> getPriorityAdapter().addToSet(key, values),
				isUpLevel -> getCache().addToSet(key, values), 0);
	}

	@Override
	public int addToSet(String key, String[] values, int timeoutSeconds) {
		return callBothBack(isUpLevel -> getPriorityAdapter().addToSet(key, values, timeoutSeconds),
				isUpLevel -> getCache().addToSet(key, values, timeoutSeconds), 0);
	}

	@Override
	public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
		return callBothBack(isUpLevel -> getPriorityAdapter().addToSet(key, values, timeout, timeUnit),
				isUpLevel -> getCache().addToSet(key, values, timeout, timeUnit), 0);
	}

	@Override
	public String[] getSetValues(String key) {
		return callOneBack(isUpLevel -> getPriorityAdapter().getSetValues(key),
				isUpLevel -> getCache().getSetValues(key), new String[0]);
	}

	@Override
	public int getSetLength(String key) {
		return callOneBack(isUpLevel -> getPriorityAdapter().getSetLength(key),
				isUpLevel -> getCache().getSetLength(key), 0);
	}

	@Override
	public void removeSetValues(String key, String[] values) {
		callBoth(isUpLevel -> getPriorityAdapter().removeSetValues(key, values),
				isUpLevel -> getCache().removeSetValues(key, values));
	}

	@Override
	public void put(String key, String value) {
		// The value goes to the priority adapter first and then always to the own cache, even when
		// the first write failed, so the own cache holds the latest value for fallback reads.
		callBoth(isUpLevel -> getPriorityAdapter().put(key, value), isUpLevel -> getCache().put(key, value));
	}

	@Override
	public void put(String key, String value, int timeoutSeconds) {
		callBoth(isUpLevel -> getPriorityAdapter().put(key, value, timeoutSeconds),
				isUpLevel -> getCache().put(key, value, timeoutSeconds));
	}

	@Override
	public void put(String key, String value, int timeout, TimeUnit timeUnit) {
		callBoth(isUpLevel -> getPriorityAdapter().put(key, value, timeout, timeUnit),
				isUpLevel -> getCache().put(key, value, timeout, timeUnit));
	}

	@Override
	public void put(String type, Map<String, String> keyValues) {
		// Same two-tier write as put(key, value), applied to a whole map under one type.
		callBoth(isUpLevel -> getPriorityAdapter().put(type, keyValues), isUpLevel -> getCache().put(type, keyValues));
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
		callBoth(isUpLevel -> getPriorityAdapter().put(type, keyValues, timeoutSeconds),
				isUpLevel -> getCache().put(type, keyValues, timeoutSeconds));
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
		callBoth(isUpLevel -> getPriorityAdapter().put(type, keyValues, timeout, timeUnit),
				isUpLevel -> getCache().put(type, keyValues, timeout, timeUnit));
	}

	@Override
	public void put(String type, String key, String value) {
		callBoth(isUpLevel -> getPriorityAdapter().put(type, key, value), isUpLevel -> getCache().put(type, key, value));
	}

	@Override
	public void put(String type, String key, String value, int timeoutSeconds) {
		callBoth(isUpLevel -> getPriorityAdapter().put(type, key, value, timeoutSeconds),
				isUpLevel -> getCache().put(type, key, value, timeoutSeconds));
	}

	@Override
	public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
		callBoth(isUpLevel -> getPriorityAdapter().put(type, key, value, timeout, timeUnit),
				isUpLevel -> getCache().put(type, key, value, timeout, timeUnit));
	}

	@Override
	public String get(String key) {
		// The priority answer wins even when it is null: only a KDException, not a missing value,
		// makes the own cache get asked.
		return callOneBack(isUpLevel -> (String) getPriorityAdapter().get(key), isUpLevel -> (String) getCache().get(key), null);
	}

	@Override
	public String get(String type, String key) {
		return callOneBack(isUpLevel-> (String) getPriorityAdapter().get(type, key), isUpLevel -> (String) getCache().get(type, key), null);
	}

	@Override
	public List<String> get(String type, String[] keys) {
		// The default is a list of keys.length nulls, one slot per requested key, so a swallowed
		// failure still matches the input size; a null keys array fails here before any cache is
		// called.
		List<String> values = new ArrayList<>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			values.add(null);
		}
		return callOneBack(isUpLevel -> getPriorityAdapter().get(type, keys), isUpLevel -> getCache().get(type, keys),
				values);
	}

	@Override
	public Map<String, String> getAll(String type) {
		// A fresh empty map is the quiet-failure default, so callers need no null check.
		return callOneBack(isUpLevel -> getPriorityAdapter().getAll(type), isUpLevel -> getCache().getAll(type),
				new HashMap<>(0));
	}

	@Override
	public void remove(String key) {
		// Removal reaches both tiers so a later fallback read cannot return a value deleted from
		// the priority tier.
		callBoth(isUpLevel -> getPriorityAdapter().remove(key), isUpLevel -> getCache().remove(key));
	}

	@Override
	public void remove(String[] keys) {
		callBoth(isUpLevel -> getPriorityAdapter().remove(keys), isUpLevel -> getCache().remove(keys));
	}

	@Override
	public void remove(String type, String key) {
		callBoth(isUpLevel -> getPriorityAdapter().remove(type, key), isUpLevel -> getCache().remove(type, key));
	}

	@Override
	public void remove(String type, String[] keys) {
		callBoth(isUpLevel -> getPriorityAdapter().remove(type, keys), isUpLevel -> getCache().remove(type, keys));
	}

	@Override
	public void removeType(String type) {
		callBoth(isUpLevel -> getPriorityAdapter().removeType(type), isUpLevel -> getCache().removeType(type));
	}

	@Override
	public boolean contains(String key) {
		// false is the quiet-failure default, so an unreachable cache looks the same as a missing
		// key.
		return callOneBack(isUpLevel -> getPriorityAdapter().contains(key), isUpLevel -> getCache().contains(key), false);
	}

	@Override
	public boolean contains(String type, String key) {
		return callOneBack(isUpLevel -> getPriorityAdapter().contains(type, key),
				isUpLevel -> getCache().contains(type, key), false);
	}

	@Override
	public List<String> getKeys(String type) {
		return callOneBack(isUpLevel -> getPriorityAdapter().getKeys(type), isUpLevel -> getCache().getKeys(type),
				new ArrayList<>(0));
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		return callOneBack(isUpLevel -> getPriorityAdapter().getKeysWithPrefix(type, prefix),
				isUpLevel -> getCache().getKeysWithPrefix(type, prefix), new ArrayList<>(0));
	}

	@Override
	public List<String> getKeysWithPrefix(String prefix) {
		return callOneBack(isUpLevel -> getPriorityAdapter().getKeysWithPrefix(prefix),
				isUpLevel -> getCache().getKeysWithPrefix(prefix), new ArrayList<>(0));
	}

	@Override
	public long inc(String key) {
		// Each tier keeps and increments its own counter; with a working priority adapter its
		// count is returned and the own cache's count is computed but dropped, e.g. priority 5→6
		// and own 2→3 returns 6, while a priority KDException returns 3.
		return callBothBack(isUpLevel -> getPriorityAdapter().inc(key), isUpLevel -> getCache().inc(key), 0L);
	}

	@Override
	public long inc(String key, int timeoutSeconds) {
		return callBothBack(isUpLevel -> getPriorityAdapter().inc(key, timeoutSeconds),
				isUpLevel -> getCache().inc(key, timeoutSeconds), 0L);
	}

	@Override
	public long inc(String key, int timeout, TimeUnit timeUnit) {
		return callBothBack(isUpLevel -> getPriorityAdapter().inc(key, timeout, timeUnit),
				isUpLevel -> getCache().inc(key, timeout, timeUnit), 0L);
	}

	@Override
	public long incrBy(String key, int amount) {
		return callBothBack(isUpLevel -> getPriorityAdapter().incrBy(key, amount),
				isUpLevel -> getCache().incrBy(key, amount), 0L);
	}

	@Override
	public long decr(String key) {
		return callBothBack(isUpLevel -> getPriorityAdapter().decr(key), isUpLevel -> getCache().decr(key), 0L);
	}

	@Override
	public long decr(String key, int timeoutSeconds) {
		return callBothBack(isUpLevel -> getPriorityAdapter().decr(key, timeoutSeconds),
				isUpLevel -> getCache().decr(key, timeoutSeconds), 0L);
	}

	@Override
	public long decr(String key, int timeout, TimeUnit timeUnit) {
		return callBothBack(isUpLevel -> getPriorityAdapter().decr(key, timeout, timeUnit),
				isUpLevel -> getCache().decr(key, timeout, timeUnit), 0L);
	}

	@Override
	public void expireAfter(String keyOrType, int second) {
		// Expiry changes are sent to both tiers like other writes.
		callBoth(isUpLevel -> getPriorityAdapter().expireAfter(keyOrType, second),
				isUpLevel -> getCache().expireAfter(keyOrType, second));
	}

	@Override
	public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
		callBoth(isUpLevel -> getPriorityAdapter().expireAfter(keyOrType, timeout, timeUnit),
				isUpLevel -> getCache().expireAfter(keyOrType, timeout, timeUnit));
	}

	@Override
	public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
		callBoth(isUpLevel -> getPriorityAdapter().expireAfterImmediateEffect(keyOrType, timeout, timeUnit),
				isUpLevel -> getCache().expireAfterImmediateEffect(keyOrType, timeout, timeUnit));
	}

	@Override
	public Object eval(String lua, String key, List<String> params) {
		// Treated as a read: the script runs on the priority adapter alone when it succeeds, and
		// on the own cache only after a KDException there.
		return callOneBack(isUpLevel -> getPriorityAdapter().eval(lua, key, params),
				isUpLevel -> getCache().eval(lua, key, params), null);
	}

	@Override
	public void put(String key, byte[] value) {
		callBoth(isUpLevel -> getPriorityAdapter().put(key, value), isUpLevel -> getCache().put(key, value));
	}

	@Override
	public void put(String key, byte[] value, int timeoutSecond) {
		callBoth(isUpLevel -> getPriorityAdapter().put(key, value, timeoutSecond),
				isUpLevel -> getCache().put(key, value, timeoutSecond));
	}

	@Override
	public void hset(String key, byte[] field, byte[] value) {
		callBoth(isUpLevel -> getPriorityAdapter().hset(key, field, value),
				isUpLevel -> getCache().hset(key, field, value));
	}

	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
		callBoth(isUpLevel -> getPriorityAdapter().hset(key, field, value, timeoutSeconds),
				isUpLevel -> getCache().hset(key, field, value, timeoutSeconds));
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> map) {
		callBoth(isUpLevel -> getPriorityAdapter().hmset(key, map), isUpLevel -> getCache().hmset(key, map));
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> map, int timeoutSeconds) {
		callBoth(isUpLevel -> getPriorityAdapter().hmset(key, map, timeoutSeconds),
				isUpLevel -> getCache().hmset(key, map, timeoutSeconds));
	}

	@Override
	public byte[] hget(String key, byte[] bytes) {
		return callOneBack(isUpLevel -> getPriorityAdapter().hget(key, bytes), isUpLevel -> getCache().hget(key, bytes),
				null);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		// The default here is null, not an empty map as in getAll; the same holds for hmget and
		// getByteValue below.
		return callOneBack(isUpLevel -> getPriorityAdapter().hgetAll(key), isUpLevel -> getCache().hgetAll(key), null);
	}

	@Override
	public List<byte[]> hmget(String key, byte[]... bytes) {
		return callOneBack(isUpLevel -> getPriorityAdapter().hmget(key, bytes),
				isUpLevel -> getCache().hmget(key, bytes), null);
	}

	@Override
	public byte[] getByteValue(String key) {
		return callOneBack(isUpLevel -> getPriorityAdapter().getByteValue(key),
				isUpLevel -> getCache().getByteValue(key), null);
	}

	@Override
	public void pipelinedMode() {
		// Mode switches go to both tiers, like writes, so the tiers receive the same sequence of
		// calls.
		callBoth(isUpLevel -> getPriorityAdapter().pipelinedMode(), isUpLevel -> getCache().pipelinedMode());
	}

	@Override
	public void singleMode() {
		callBoth(isUpLevel -> getPriorityAdapter().singleMode(), isUpLevel -> getCache().singleMode());

	}

	@Override
	public List<Object> syncAndReturn() {
		// The priority tier's list is returned when it succeeded; otherwise the own cache's list,
		// or a new empty list on quiet failure.
		return callBothBack(isUpLevel -> getPriorityAdapter().syncAndReturn(), isUpLevel -> getCache().syncAndReturn(),
				new ArrayList<>());
	}

	/**
	 * 分布式缓存，优先调用第一个，第一个调用失败调用第二个，第二个失败时抛出异常或返回默认值。
	 * @param <R>
	 * @param call1 第一优先的方法
	 * @param call2 第二优先的方法
	 * @param defValue 默认值
	 * @return
	 */
	private <R> R callOneBack(MethodCallBack<R> call1, MethodCallBack<R> call2, R defValue) {
		// The own cache is reached only when there is no priority adapter or it threw KDException;
		// any other exception type passes straight to the caller.
		if (getPriorityAdapter() != null) {
			try {
				return call1.call(true);
			} catch (KDException e) {
				// 回退到第二个缓存
			}
		}
		try {
			// Always passes true as isUpLevel; none of the lambdas in this class read the flag.
			return call2.call(true);
		} catch (KDException e) {
			// Rethrow only in throwing mode, which a parent adapter sets on this instance;
			// otherwise defValue hides the failure.
			if (isThrowException()) {
				throw e;
			}
			return defValue;
		}
	}
	
	/**
	 * 分布式缓存，同时操作两个缓存，两个缓存都要调用，第二个缓存在调用第一个缓存抛出异常时，一定执行
	 * @param call1 第一优先的方法
	 * @param call2 第二优先的方法
	 */
	private void callBoth(MethodCall call1, MethodCall call2) {
		// isUpLevel starts true when there is no priority tier and becomes true when the priority
		// call fails, telling the own-cache call whether it was the only tier to take the change.
		boolean isUpLevel = getPriorityAdapter() == null;
		if (getPriorityAdapter() != null) {
			try {
				call1.call(true);
			} catch (KDException e) {
				isUpLevel = true;
			}
		}
		try {
			// Runs even after a priority failure; only a failure here can reach the caller, and
			// only in throwing mode, so a priority failure alone is never reported.
			call2.call(isUpLevel);
		} catch (KDException e) {
			if (isThrowException()) {
				throw e;
			}
		}
	}
	
	/**
	 * 分布式缓存，同时操作两个缓存，两个缓存都要调用，第二个缓存在调用第一个缓存抛出异常时，一定执行
	 * @param call1 第一优先的方法
	 * @param call2 第二优先的方法
	 * @param defValue 默认值
	 * @return
	 */
	private <R> R callBothBack(MethodCallBack<R> call1, MethodCallBack<R> call2, R defValue) {
		// Both slots start at defValue so that a call that fails quietly leaves the default in
		// place.
		R val1 = defValue;
		R val2 = defValue;
		
		boolean isUpLevel = getPriorityAdapter() == null;
		if (getPriorityAdapter() != null) {
			try {
				val1 = call1.call(true);
			} catch (KDException e) {
				isUpLevel = true;
			}
		}
		try {
			val2 = call2.call(isUpLevel);
		} catch (KDException e) {
			if (isThrowException()) {
				throw e;
			}
		}
		// Returns the result of the tier that took the change first, e.g. priority inc 6 and own 3
		// gives 6; priority throws and own returns 3 gives 3; no priority and own fails quietly
		// gives defValue.
		return isUpLevel ? val2 : val1;
	}

	@Override
	public boolean isAvailable() {
		// Available when either tier is: a live priority adapter decides it at once; otherwise the
		// own cache answers, and asking it creates it through getCache if needed.
		if (getPriorityAdapter() != null && getPriorityAdapter().isAvailable()) {
			return true;
		}
		return getCache().isAvailable();
	}
}
