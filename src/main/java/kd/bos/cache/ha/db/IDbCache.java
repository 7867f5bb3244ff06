/*
 * Declares the cache operations that are keyed by a region plus a key or type. They come in three
 * groups, marked by the existing comments: list operations addressed by index, string and hash
 * operations that read and write String values, and common operations, some of which return raw
 * byte arrays. Most write methods have an overload that adds a lifetime in seconds. Every method
 * except clearOvertimeValues takes an OperateOption as its last argument. DbCacheEmptyImpl
 * implements all of them as no-ops with neutral results, apart from clearOvertimeValues.
 */
package kd.bos.cache.ha.db;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public interface IDbCache {
	// list类型
	int addList(String region, String key, String[] list, OperateOption option);

	/**
	 * Same as the previous addList, plus a cacheInSeconds lifetime for the list.
	 */
	int addList(String region, String key, String[] list, int cacheInSeconds, OperateOption option);

	int insertList(String region, String key, int index, String[] values, OperateOption option);

	void setListObject(String region, String key, int index, String object, OperateOption option);

	/**
	 * The no-op implementation returns an empty array here rather than null. getListObject, by
	 * contrast, returns null.
	 */
	String[] getList(String region, String key, OperateOption option);

	String[] getList(String region, String key, int index, int length, OperateOption option);

	String getListObject(String region, String key, int index, OperateOption option);

	void removeListObject(String region, String key, int index, OperateOption option);

	void removeListObjects(String region, String key, int index, int length, OperateOption option);

	int getListLength(String region, String key, OperateOption option);

	// string类型和hash类型
	void put(String region, String key, String value, OperateOption option);

	void put(String region, String key, String value, int cacheInSeconds, OperateOption option);

	/**
	 * The type argument groups the map's key/value pairs under one entry of the region.
	 */
	void put(String region, String type, Map<String, String> keyValues, OperateOption option);

	void put(String region, String type, Map<String, String> keyValues, int cacheInSeconds, OperateOption option);

	void put(String region, String type, String key, String value, OperateOption option);

	void put(String region, String type, String key, String value, int cacheInSeconds, OperateOption option);

	String get(String region, String key, OperateOption option);

	String get(String region, String type, String key, OperateOption option);

	/**
	 * The no-op implementation returns one null per requested key, so results can be matched to
	 * keys by position.
	 */
	List<String> get(String region, String type, String[] keys, OperateOption option);

	Map<String, String> getAll(String region, String type, OperateOption option);

	void remove(String region, String key, OperateOption option);

	void remove(String region, String[] keys, OperateOption option);

	void remove(String region, String type, String key, OperateOption option);

	void remove(String region, String type, String[] keys, OperateOption option);

	void removeType(String region, String type, OperateOption option);

	boolean contains(String region, String key, OperateOption option);

	boolean contains(String region, String type, String key, OperateOption option);

	List<String> getKeys(String region, String type, OperateOption option);

	List<String> getKeysWithPrefix(String region, String type, String prefix, OperateOption option);

	List<String> getKeysWithPrefix(String region, String prefix, OperateOption option);

	long inc(String region, String key, OperateOption option);

	long inc(String region, String key, int cacheInSeconds, OperateOption option);

	long incrBy(String region, String key, int by, OperateOption option);

	long decr(String region, String key, OperateOption option);

	long decr(String region, String key, int cacheInSeconds, OperateOption option);

	/**
	 * The first parameter is named regionKey here and in the next two methods, where other methods
	 * use region.
	 */
	void expireAfter(String regionKey, String key, int cacheInSeconds, OperateOption option);

	void expireAfterImmediateEffect(String regionKey, String key, int cacheInSeconds, OperateOption option);

	// common type
	void clearOvertimeValues();

	/**
	 * Unlike get, which returns a String, this method and the h* reads below return raw bytes.
	 */
	byte[] getByteValue(String regionKey, String key, OperateOption option);

	void hset(String region, String key, String field, String value, OperateOption option);

	void hset(String region, String key, String field, String value, int timeoutSeconds, OperateOption option);

	void hmset(String region, String key, Map<String, String> hash, OperateOption option);

	void hmset(String region, String key, Map<String, String> hash, int timeoutSeconds, OperateOption option);

	byte[] hget(String region, String key, String field, OperateOption option);

	/**
	 * Map keys are byte arrays, so lookups by content need the caller to compare arrays, since
	 * byte[] uses identity equality.
	 */
	Map<byte[], byte[]> hgetAll(String region, String key, OperateOption option);

	List<byte[]> hmget(final String region, final String key, final String[] fields, OperateOption option);
}
