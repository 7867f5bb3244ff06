/*
 * Wraps a priority cache adapter with a database-backed cache, so that each read and write can
 * fall back to the database when the priority adapter is missing, unavailable, or throws a
 * KDException. Each public operation packs its work into two lambdas: one calls the priority
 * adapter, the other calls an IDbCache under regionKey. It hands them to callOneBack for reads,
 * callBoth for void writes, or callBothBack for writes that return a value. When the priority
 * adapter is usable, a write that succeeds there is mirrored to the non-priority database cache
 * without the sync option. When the priority write fails, or there is no usable priority adapter,
 * the database write goes to the priority cache with the sync option. Reads touch the database
 * only when the priority read is skipped or fails, while eval, pipelinedMode, singleMode and
 * syncAndReturn go to the priority adapter alone.
 */
package kd.bos.cache.ha.adapter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ha.db.DbCacheFactory;
import kd.bos.cache.ha.db.IDbCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDException;

class DbCacheAdapter implements CacheAdapter {
	
	/**
	 * Region passed as the first argument to every IDbCache call; it never reaches the priority
	 * adapter, which is called with the bare key or type.
	 */
	private String regionKey;
	
	/**
	 * When true, a KDException from the database path is rethrown; when false, callers get the
	 * operation's default value instead, or nothing for void operations.
	 */
	private boolean throwException;
	
	/**
	 * Optional; when null, isAvailable reports false and every dispatch helper goes straight to
	 * the database cache.
	 */
	private CacheAdapter priorityAdapter;
	
	private static final Charset UTF_8 = StandardCharsets.UTF_8;
	
	/**
	 * Expiry in seconds, one hour, applied by the two-argument hmset.
	 */
	private static final int DEFAULT_TIMEOUT = 3600;
	
	/**
	 * Converts to whole seconds by truncating toward zero, then narrows to int; for example 90
	 * MINUTES gives 5400, and 1500 MILLISECONDS gives 1.
	 */
	private int toExpireTime(int timeout, TimeUnit timeUnit) {
		return (int)timeUnit.toSeconds(timeout);
	}
	
	/**
	 * Builds the option attached to database writes that stand in for the priority adapter,
	 * setting the variable sync to the string true. Writes that only mirror a successful priority
	 * write pass null instead.
	 */
	private OperateOption createSyncOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("sync", "true");
		return option;
	}

	/**
	 * Read operations always pass true; write operations pass the isUpLevel flag worked out by
	 * callBoth or callBothBack.
	 */
	public IDbCache getCache(boolean isPriority) {
		return DbCacheFactory.get(isPriority);
	}
	
	/**
	 * A null or empty region becomes a single space, so the database calls never get an empty
	 * region from this constructor. The priority adapter is switched to throwing mode so that its
	 * failures can reach the KDException handlers in the dispatch helpers, where they trigger the
	 * database fallback.
	 */
	public DbCacheAdapter(String regionKey, CacheAdapter priorityAdapter) {
		if (regionKey == null || "".equals(regionKey)) {
			this.regionKey = " ";
		} else {
			this.regionKey = regionKey;
		}
		
		if (priorityAdapter != null) {
			this.priorityAdapter = priorityAdapter;
			this.priorityAdapter.setThrowException(true);
		}
		
	}
	
	/**
	 * Same throwing-mode rule as the constructor. Passing null removes the priority adapter, after
	 * which isAvailable is false.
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
		return this.priorityAdapter;
	}

	@Override
	public void setThrowException(boolean throwException) {
		this.throwException = throwException;
	}

	@Override
	public boolean isThrowException() {
		return this.throwException;
	}

	/**
	 * Stores the value as given, without the constructor's substitution of a space for null or
	 * empty.
	 */
	@Override
	public void setRegionKey(String regionKey) {
		this.regionKey = regionKey;
	}

	@Override
	public String getRegionKey() {
		return this.regionKey;
	}

	/**
	 * Returns the priority adapter's count when that call succeeds, otherwise the database's
	 * count. It returns 0 if the database call then fails while exceptions are suppressed.
	 */
	@Override
	public int addList(String key, String[] values) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().addList(key, values);
		}, isUpLevel -> {
			// Pattern shared by every write below: isUpLevel true means the database is standing
			// in for the priority adapter, so the write goes to the priority cache and carries the
			// sync option.
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).addList(this.regionKey, key, values, option);
		}, 0);
	}

	@Override
	public int addList(String key, String[] values, int timeoutSeconds) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().addList(key, values, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).addList(this.regionKey, key, values, timeoutSeconds, option);
		}, 0);
	}

	/**
	 * Only the database side needs seconds; the priority adapter receives the original timeout and
	 * unit.
	 */
	@Override
	public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().addList(key, values, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).addList(this.regionKey, key, values, toExpireTime(timeout, timeUnit), option);
		}, 0);
	}

	/**
	 * Runs as two separate dispatches, a remove and then an addList, so a reader between them can
	 * see the key absent. The returned count comes from addList alone.
	 */
	public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		this.remove(key);
		return addList(key, values, timeout, timeUnit);
	}

	@Override
	public int insertList(String key, int index, String[] values) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().insertList(key, index, values);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).insertList(this.regionKey, key, index, values, option);
		}, 0);
	}

	@Override
	public void setListObject(String key, int index, String value) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().setListObject(key, index, value);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).setListObject(this.regionKey, key, index, value, option);
		});
	}

	/**
	 * Reads pass true to getCache whatever flag they receive, and pass no option. An empty array
	 * comes back when the database read fails and exceptions are suppressed.
	 */
	@Override
	public String[] getList(String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getList(key);
		}, isUpLevel -> {
			return getCache(true).getList(regionKey, key, null);
		}, new String[0]);
	}

	@Override
	public String[] getList(String key, int index, int length) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getList(key, index, length);
		}, isUpLevel -> {
			return getCache(true).getList(regionKey, key, index, length, null);
		}, new String[0]);
	}

	@Override
	public String getListObject(String key, int index) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getListObject(key, index);
		}, isUpLevel -> {
			return getCache(true).getListObject(regionKey, key, index, null);
		}, null);
	}

	@Override
	public void removeListObject(String key, int index) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().removeListObject(key, index);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).removeListObject(this.regionKey, key, index, option);
		});
	}

	@Override
	public void removeListObjects(String key, int index, int length) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().removeListObjects(key, index, length);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).removeListObjects(this.regionKey, key, index, length, option);
		});
	}

	@Override
	public int getListLength(String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getListLength(key);
		}, isUpLevel -> {
			return getCache(true).getListLength(regionKey, key, null);
		}, 0);
	}

	/**
	 * A set is stored in the database as a hash whose fields are the values and whose field values
	 * are empty strings. The count is the number of distinct values passed, not the number newly
	 * added: {a, b, a} gives 2 even if a already existed.
	 */
	@Override
	public int addToSet(String key, String[] values) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().addToSet(key, values);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			Map<String, String> keyValues = new HashMap<>(values.length);
			for (String value : values) {
				keyValues.put(value, "");
			}
			getCache(isUpLevel).put(this.regionKey, key, keyValues, option);
			return keyValues.size();
		}, 0);
	}

	@Override
	public int addToSet(String key, String[] values, int timeoutSeconds) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().addToSet(key, values, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			Map<String, String> keyValues = new HashMap<>(values.length);
			for (String value : values) {
				keyValues.put(value, "");
			}
			getCache(isUpLevel).put(this.regionKey, key, keyValues, timeoutSeconds, option);
			return keyValues.size();
		}, 0);
	}

	@Override
	public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().addToSet(key, values, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			Map<String, String> keyValues = new HashMap<>(values.length);
			for (String value : values) {
				keyValues.put(value, "");
			}
			getCache(isUpLevel).put(this.regionKey, key, keyValues, toExpireTime(timeout, timeUnit), option);
			return keyValues.size();
		}, 0);
	}

	/**
	 * Unlike the other reads, this one passes the sync option to getAll. The set members are the
	 * backing hash's field names.
	 */
	@Override
	public String[] getSetValues(String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getSetValues(key);
		}, isUpLevel -> {
			Map<String, String> keyValues = getCache(true).getAll(regionKey, key, createSyncOption());
			return keyValues.keySet().toArray(new String[0]);
		}, new String[0]);
	}

	/**
	 * Counts the fields of the same backing hash, so it agrees with the length of getSetValues.
	 */
	@Override
	public int getSetLength(String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getSetLength(key);
		}, isUpLevel -> {
			Map<String, String> keyValues = getCache(true).getAll(regionKey, key, createSyncOption());
			return keyValues.size();
		}, 0);
	}

	/**
	 * Deletes the given values as fields of the backing hash.
	 */
	@Override
	public void removeSetValues(String key, String[] values) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().removeSetValues(key, values);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).remove(this.regionKey, key, values, option);
		});
	}

	@Override
	public void put(String key, String value) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(key, value);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, key, value, option);
		});
		
	}

	@Override
	public void put(String key, String value, int timeoutSeconds) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(key, value, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, key, value, timeoutSeconds, option);
		});
		
	}

	@Override
	public void put(String key, String value, int timeout, TimeUnit timeUnit) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(key, value, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, key, value, toExpireTime(timeout, timeUnit), option);
		});
		
	}

	@Override
	public void put(String type, Map<String, String> keyValues) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(type, keyValues);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, type, keyValues, option);
		});
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(type, keyValues, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, type, keyValues, timeoutSeconds, option);
		});
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(type, keyValues, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, type, keyValues, toExpireTime(timeout, timeUnit), option);
		});
		
	}

	@Override
	public void put(String type, String key, String value) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(type, key, value);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, type, key, value, option);
		});
	}

	@Override
	public void put(String type, String key, String value, int timeoutSeconds) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(type, key, value, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, type, key, value, timeoutSeconds, option);
		});
	}

	@Override
	public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(type, key, value, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, type, key, value, toExpireTime(timeout, timeUnit), option);
		});
		
	}

	@Override
	public String get(String key) {
		return this.callOneBack(isUpLevel -> {
			return (String)getPriorityAdapter().get(key);
		}, isUpLevel -> {
			return getCache(true).get(regionKey, key, null);
		}, null);
	}

	@Override
	public String get(String type, String key) {
		return this.callOneBack(isUpLevel -> {
			return (String)getPriorityAdapter().get(type, key);
		}, isUpLevel -> {
			return getCache(true).get(regionKey, type, key, null);
		}, null);
	}

	/**
	 * The default list holds one null per key, so a suppressed database failure still yields a
	 * result that lines up position by position with keys. It is built before dispatch even when
	 * it ends up unused.
	 */
	@Override
	public List<String> get(String type, String[] keys) {
		List<String> values = new ArrayList<String>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			values.add(null);
		}
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().get(type, keys);
		}, isUpLevel -> {
			return getCache(true).get(regionKey, type, keys, null);
		}, values);
	}

	@Override
	public Map<String, String> getAll(String type) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getAll(type);
		}, isUpLevel -> {
			return getCache(true).getAll(regionKey, type, null);
		}, new HashMap<>(0));
	}

	@Override
	public void remove(String key) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().remove(key);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).remove(this.regionKey, key, option);
		});
		
	}

	@Override
	public void remove(String[] keys) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().remove(keys);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).remove(this.regionKey, keys, option);
		});
		
	}

	@Override
	public void remove(String type, String key) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().remove(type, key);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).remove(this.regionKey, type, key, option);
		});
	}

	@Override
	public void remove(String type, String[] keys) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().remove(type, keys);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).remove(this.regionKey, type, keys, option);
		});
		
	}

	@Override
	public void removeType(String type) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().removeType(type);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).removeType(this.regionKey, type, option);
		});
		
	}

	@Override
	public boolean contains(String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().contains(key);
		}, isUpLevel -> {
			return getCache(true).contains(regionKey, key, null);
		}, false);
	}

	@Override
	public boolean contains(String type, String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().contains(type, key);
		}, isUpLevel -> {
			return getCache(true).contains(regionKey, type, key, null);
		}, false);
	}

	@Override
	public List<String> getKeys(String type) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getKeys(type);
		}, isUpLevel -> {
			return getCache(true).getKeys(regionKey, type, null);
		}, new ArrayList<>(0));
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getKeysWithPrefix(type, prefix);
		}, isUpLevel -> {
			return getCache(true).getKeysWithPrefix(regionKey, type, prefix, null);
		}, new ArrayList<>(0));
	}

	@Override
	public List<String> getKeysWithPrefix(String prefix) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getKeysWithPrefix(prefix);
		}, isUpLevel -> {
			return getCache(true).getKeysWithPrefix(regionKey, prefix, null);
		}, new ArrayList<>(0));
	}

	/**
	 * With a usable priority adapter, the database counter is still incremented after a successful
	 * priority inc, but callBothBack discards the database value and returns the priority one.
	 */
	@Override
	public long inc(String key) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().inc(key);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).inc(this.regionKey, key, option);
		}, 0L);
	}

	@Override
	public long inc(String key, int timeoutSeconds) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().inc(key, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).inc(this.regionKey, key, timeoutSeconds, option);
		}, 0L);
	}

	@Override
	public long inc(String key, int timeout, TimeUnit timeUnit) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().inc(key, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).inc(this.regionKey, key, toExpireTime(timeout, timeUnit), option);
		}, 0L);
	}

	@Override
	public long incrBy(String key, int amount) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().incrBy(key, amount);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).incrBy(this.regionKey, key, amount, option);
		}, 0L);
	}

	@Override
	public long decr(String key) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().decr(key);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).decr(this.regionKey, key, option);
		}, 0L);
	}

	@Override
	public long decr(String key, int timeoutSeconds) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().decr(key, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).decr(this.regionKey, key, timeoutSeconds, option);
		}, 0L);
	}

	@Override
	public long decr(String key, int timeout, TimeUnit timeUnit) {
		return this.callBothBack(isUpLevel -> {
			return getPriorityAdapter().decr(key, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			return getCache(isUpLevel).decr(this.regionKey, key, toExpireTime(timeout, timeUnit), option);
		}, 0L);
	}

	@Override
	public void expireAfter(String keyOrType, int second) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().expireAfter(keyOrType, second);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).expireAfter(this.regionKey, keyOrType, second, option);
		});
	}

	@Override
	public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().expireAfter(keyOrType, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).expireAfter(this.regionKey, keyOrType, toExpireTime(timeout, timeUnit), option);
		});
	}

	@Override
	public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().expireAfterImmediateEffect(keyOrType, timeout, timeUnit);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).expireAfterImmediateEffect(this.regionKey, keyOrType, toExpireTime(timeout, timeUnit), option);
		});
	}

	/**
	 * Goes only to the priority adapter, with no database counterpart and none of the fallback
	 * handling, so a priority adapter must be set.
	 */
	@Override
	public Object eval(String lua, String key, List<String> params) {
		return getPriorityAdapter().eval(lua, key, params);
	}

	/**
	 * The bytes are decoded as UTF-8 for the database, while the priority adapter receives the
	 * original array.
	 */
	@Override
	public void put(String key, byte[] value) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(key, value);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, key, new String(value, UTF_8), option);
		});
	}

	@Override
	public void put(String key, byte[] value, int timeoutSecond) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().put(key, value, timeoutSecond);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).put(this.regionKey, key, new String(value, UTF_8), timeoutSecond, option);
		});
	}

	/**
	 * Both field and value are decoded as UTF-8 for the database side.
	 */
	@Override
	public void hset(String key, byte[] field, byte[] value) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().hset(key, field, value);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).hset(this.regionKey, key, new String(field, UTF_8), new String(value, UTF_8), option);
		});
	}

	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().hset(key, field, value, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).hset(this.regionKey, key, new String(field, UTF_8), new String(value, UTF_8), timeoutSeconds, option);
		});
	}

	/**
	 * Applies DEFAULT_TIMEOUT, so fields written this way expire after 3600 seconds in both
	 * stores.
	 */
	@Override
	public void hmset(String key, Map<byte[], byte[]> map) {
		hmset(key, map, DEFAULT_TIMEOUT);
	}

	/**
	 * The map is decoded to strings before dispatch, even when the database write is never
	 * reached. byte[] keys compare by identity, so the source map may hold two arrays with equal
	 * content; after decoding they collapse into one field, and the last one iterated wins.
	 */
	@Override
	public void hmset(String key, Map<byte[], byte[]> map, int timeoutSeconds) {
		Map<String, String> fieldValues = new HashMap<String, String>(16);
		Iterator<Map.Entry<byte[], byte[]>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<byte[], byte[]> next = iterator.next();
			fieldValues.put(new String(next.getKey(), UTF_8), new String(next.getValue(), UTF_8));
		}
		this.callBoth(isUpLevel -> {
			getPriorityAdapter().hmset(key, map, timeoutSeconds);
		}, isUpLevel -> {
			OperateOption option = isUpLevel ? createSyncOption() : null;
			getCache(isUpLevel).hmset(this.regionKey, key, fieldValues, timeoutSeconds, option);
		});
	}

	/**
	 * The field is decoded as UTF-8 for the lookup. An empty array, not null, is the fallback when
	 * the database read fails and exceptions are suppressed.
	 */
	@Override
	public byte[] hget(String key, byte[] bytes) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().hget(key, bytes);
		}, isUpLevel -> {
			return getCache(true).hget(this.regionKey, key, new String(bytes, UTF_8), null);
		}, new byte[0]);
	}

	/**
	 * The fallback default is the shared immutable empty map.
	 */
	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().hgetAll(key);
		}, isUpLevel -> {
			return getCache(true).hgetAll(this.regionKey, key, null);
		}, Collections.EMPTY_MAP);
	}

	/**
	 * Field names are decoded up front for the database lambda. The fallback is an immutable empty
	 * list, not one slot per field.
	 */
	@Override
	public List<byte[]> hmget(String key, byte[]... bytes) {
		int length = bytes.length;
		String[] params = new String[length];
		for (int i = 0; i < length; i++) {
			params[i] = new String(bytes[i], UTF_8);
		}
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().hmget(key, bytes);
		}, isUpLevel -> {
			return getCache(true).hmget(this.regionKey, key, params, null);
		}, Collections.emptyList());
	}

	@Override
	public byte[] getByteValue(String key) {
		return this.callOneBack(isUpLevel -> {
			return getPriorityAdapter().getByteValue(key);
		}, isUpLevel -> {
			return getCache(true).getByteValue(this.regionKey, key, null);
		}, new byte[0]);
	}

	/**
	 * Pipeline control is handed to the priority adapter only; none of these three methods touches
	 * the database cache.
	 */
	@Override
	public void pipelinedMode() {
		getPriorityAdapter().pipelinedMode();
	}

	@Override
	public void singleMode() {
		getPriorityAdapter().singleMode();
	}

	@Override
	public List<Object> syncAndReturn() {
		return getPriorityAdapter().syncAndReturn();
	}

	/**
	 * Read dispatch. When isAvailable is false, the database is read once, and a failure yields
	 * defValue or is rethrown. Otherwise the priority adapter is tried first, and a KDException
	 * from it is dropped so the database can be read in its place. Both lambdas are always given
	 * true, and only KDException is caught; other exceptions propagate.
	 */
	private <R> R callOneBack(MethodCallBack<R> call1, MethodCallBack<R> call2, R defValue) {
		if (this.isAvailable() == false) {
			try {
				return call2.call(true);
			} catch (KDException e) {
				if (isThrowException()) {
					throw e;
				}
				return defValue;
			}
		}
		if (getPriorityAdapter() != null) {
			try {
				return call1.call(true);
			} catch (KDException e) {
				// fall back to the database cache
			}
		}
		
		try {
			return call2.call(true);
		} catch (KDException e) {
			if (isThrowException()) {
				throw e;
			}
			return defValue;
		}
		
	}
	
	/**
	 * Write dispatch without a result. call1 runs before call2 because its outcome decides the
	 * flag given to the database write. A database KDException is rethrown only when
	 * throwException is set; otherwise it is dropped.
	 */
	private void callBoth(MethodCall call1, MethodCall call2) {
		// With no usable priority adapter, the database write goes to the priority cache with the
		// sync option.
		if (this.isAvailable() == false) {
			try {
				call2.call(true);
				return;
			} catch (KDException e) {
				if (isThrowException()) {
					throw e;
				}
			}
		}
		// True when there is no priority adapter, so the database write is the only write and must
		// carry the sync option.
		boolean isUpLevel = getPriorityAdapter() == null;
		if (getPriorityAdapter() != null) {
			try {
				call1.call(true);
			} catch (KDException e) {
				// The priority write failed, so the database write that follows becomes the
				// authoritative one.
				isUpLevel = true;
			}
		}
		try {
			call2.call(isUpLevel);
		} catch (KDException e) {
			if (isThrowException()) {
				throw e;
			}
		}
	}
	
	/**
	 * Same flow as callBoth, but it keeps both results and returns the one from the store that
	 * acted as primary. Example: a priority inc returning 7 with a database inc returning 3 yields
	 * 7. If the priority inc throws, the database's 3 is returned, and if that also fails with
	 * exceptions suppressed, defValue comes back.
	 */
	private <R> R callBothBack(MethodCallBack<R> call1, MethodCallBack<R> call2, R defValue) {
		if (this.isAvailable() == false) {
			try {
				return call2.call(true);
			} catch (KDException e) {
				if (isThrowException()) {
					throw e;
				}
			}
		}
		// Both start at defValue, so a suppressed failure on either side leaves the default in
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
		return isUpLevel ? val2 : val1;
	}

	/**
	 * Availability is entirely that of the priority adapter, and the database cache is never
	 * probed. With no priority adapter the result is false, which sends every dispatch helper
	 * straight to the database.
	 */
	@Override
	public boolean isAvailable() {
		if (getPriorityAdapter() != null) {
			return this.priorityAdapter.isAvailable();
		}
		return false;
	}
}
