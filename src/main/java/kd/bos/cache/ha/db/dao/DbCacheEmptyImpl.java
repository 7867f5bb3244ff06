/*
 * Implements every IDbCache operation as a no-op. Writes, removals and expiry calls are discarded.
 * Reads return null, false, zero, or empty arrays, lists and maps, and list appends and increments
 * return 0. The factory returns this instance for get(false). The one exception is
 * clearOvertimeValues, which still delegates to DbCacheWriter, so the periodic cleanup of overtime
 * rows runs even when the cache is disabled.
 */
package kd.bos.cache.ha.db.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ha.db.IDbCache;
import kd.bos.dataentity.OperateOption;

public class DbCacheEmptyImpl implements IDbCache {

	@Override
	public int addList(String region, String key, String[] list, OperateOption option) {
		return 0;
	}

	@Override
	public int addList(String region, String key, String[] list, int cacheInSeconds, OperateOption option) {
		return 0;
	}

	@Override
	public int insertList(String region, String key, int index, String[] values, OperateOption option) {
		return 0;
	}

	@Override
	public void setListObject(String region, String key, int index, String object, OperateOption option) {

	}

	@Override
	public String[] getList(String region, String key, OperateOption option) {
		// A fresh empty array rather than null lets callers loop over the result without a null
		// check.
		return new String[] {};
	}

	@Override
	public String[] getList(String region, String key, int index, int length, OperateOption option) {
		return new String[] {};
	}

	@Override
	public String getListObject(String region, String key, int index, OperateOption option) {
		// A single-element read returns null here, while the whole-list reads return an empty
		// array.
		return null;
	}

	@Override
	public void removeListObject(String region, String key, int index, OperateOption option) {
	}

	@Override
	public void removeListObjects(String region, String key, int index, int length, OperateOption option) {
	}

	@Override
	public int getListLength(String region, String key, OperateOption option) {
		// Reports 0, consistent with the empty arrays from getList.
		return 0;
	}

	@Override
	public void put(String region, String key, String value, OperateOption option) {
	}

	@Override
	public void put(String region, String key, String value, int cacheInSeconds, OperateOption option) {
	}

	@Override
	public void put(String region, String type, Map<String, String> keyValues, OperateOption option) {
	}

	@Override
	public void put(String region, String type, Map<String, String> keyValues, int cacheInSeconds,
			OperateOption option) {
	}

	@Override
	public void put(String region, String type, String key, String value, OperateOption option) {
	}

	@Override
	public void put(String region, String type, String key, String value, int cacheInSeconds, OperateOption option) {
	}

	@Override
	public String get(String region, String key, OperateOption option) {
		// null means "not found", the same result a real cache miss would give.
		return null;
	}

	@Override
	public String get(String region, String type, String key, OperateOption option) {
		return null;
	}

	@Override
	public List<String> get(String region, String type, String[] keys, OperateOption option) {
		// keys must not be null, because keys.length throws NullPointerException. An empty key
		// array yields an empty list.
		List<String> list = new ArrayList<String>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			// Padding with nulls gives a result the same size as keys, so each position still
			// matches its key.
			list.add(null);
		}
		return list;
	}

	@Override
	public Map<String, String> getAll(String region, String type, OperateOption option) {
		// A new mutable map on every call, so callers can add to it without touching shared state.
		return new HashMap<String, String>(0);
	}

	@Override
	public void remove(String regionKey, String key, OperateOption option) {
	}

	@Override
	public void remove(String regionKey, String[] keys, OperateOption option) {
	}

	@Override
	public void remove(String regionKey, String type, String key, OperateOption option) {
	}

	@Override
	public void remove(String region, String type, String[] keys, OperateOption option) {
	}

	@Override
	public void removeType(String region, String type, OperateOption option) {
	}

	@Override
	public boolean contains(String region, String key, OperateOption option) {
		// Because nothing is ever stored, no key is reported as present.
		return false;
	}

	@Override
	public boolean contains(String region, String type, String key, OperateOption option) {
		return false;
	}

	@Override
	public List<String> getKeys(String region, String type, OperateOption option) {
		// As with getAll, every call returns a new mutable list.
		return new ArrayList<String>(0);
	}

	@Override
	public List<String> getKeysWithPrefix(String region, String type, String prefix, OperateOption option) {
		return new ArrayList<String>(0);
	}

	@Override
	public List<String> getKeysWithPrefix(String region, String prefix, OperateOption option) {
		return new ArrayList<String>(0);
	}

	@Override
	public long inc(String region, String key, OperateOption option) {
		// Counters always read 0 and are never stored, so repeated calls never advance.
		return 0L;
	}

	@Override
	public long inc(String region, String key, int cacheInSeconds, OperateOption option) {
		return 0L;
	}

	@Override
	public long incrBy(String regionKey, String key, int by, OperateOption option) {
		return 0L;
	}

	@Override
	public long decr(String region, String key, OperateOption option) {
		return 0L;
	}

	@Override
	public long decr(String region, String key, int cacheInSeconds, OperateOption option) {
		return 0L;
	}

	@Override
	public void expireAfter(String regionKey, String key, int cacheInSeconds, OperateOption option) {
	}

	@Override
	public void expireAfterImmediateEffect(String regionKey, String key, int cacheInSeconds, OperateOption option) {
		
	}

	@Override
	public void clearOvertimeValues() {
		// The writer is built with a null argument because only its cleanup routine is used, not
		// any per-call state.
		DbCacheWriter dbCacheWriter = new DbCacheWriter(null);
		dbCacheWriter.clearOvertimeValues();
	}

	@Override
	public byte[] getByteValue(String regionKey, String key, OperateOption option) {
		// Unlike the String get, which returns null, the byte reads return an empty array.
		return new byte[0];
	}

	@Override
	public void hset(String region, String key, String field, String value, OperateOption option) {

	}

	@Override
	public void hset(String region, String key, String field, String value, int timeoutSeconds, OperateOption option) {

	}

	@Override
	public void hmset(String region, String key, Map<String, String> hash, OperateOption option) {

	}

	@Override
	public void hmset(String region, String key, Map<String, String> hash, int timeoutSeconds, OperateOption option) {

	}

	@Override
	public byte[] hget(String region, String key, String field, OperateOption option) {
		return new byte[0];
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String region, String key, OperateOption option) {
		// Collections.EMPTY_MAP is a shared immutable raw map. Any attempt to modify it throws
		// UnsupportedOperationException, unlike the mutable map from getAll.
		return Collections.EMPTY_MAP;
	}

	@Override
	public List<byte[]> hmget(String region, String key, String[] fields, OperateOption option) {
		// Also shared and immutable, and it is empty regardless of how many fields were requested,
		// unlike get with a key array, which pads its result with nulls.
		return Collections.EMPTY_LIST;
	}

}
