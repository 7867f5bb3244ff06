package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host platform's distributed cache of a region (the interface alone): the
 * methods that the component's adapters override.
 */
public interface DistributeSessionlessCache {

	int addList(String key, String[] values);

	int addList(String key, String[] values, int timeoutSeconds);

	int addList(String key, String[] values, int timeout, TimeUnit timeUnit);

	int insertList(String key, int index, String[] values);

	void setListObject(String key, int index, String value);

	String[] getList(String key);

	String[] getList(String key, int index, int length);

	String getListObject(String key, int index);

	void removeListObject(String key, int index);

	void removeListObjects(String key, int index, int length);

	int getListLength(String key);

	int addToSet(String key, String[] values);

	int addToSet(String key, String[] values, int timeoutSeconds);

	int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit);

	String[] getSetValues(String key);

	int getSetLength(String key);

	void removeSetValues(String key, String[] values);

	void put(String key, String value);

	void put(String key, String value, int timeoutSeconds);

	void put(String key, String value, int timeout, TimeUnit timeUnit);

	void put(String type, Map<String, String> keyValues);

	void put(String type, Map<String, String> keyValues, int timeoutSeconds);

	void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit);

	void put(String type, String key, String value);

	void put(String type, String key, String value, int timeoutSeconds);

	void put(String type, String key, String value, int timeout, TimeUnit timeUnit);

	Object get(String key);

	Object get(String type, String key);

	List<String> get(String type, String[] keys);

	Map<String, String> getAll(String type);

	void remove(String key);

	void remove(String[] keys);

	void remove(String type, String key);

	void remove(String type, String[] keys);

	void removeType(String type);

	boolean contains(String key);

	boolean contains(String type, String key);

	List<String> getKeys(String type);

	List<String> getKeysWithPrefix(String type, String prefix);

	List<String> getKeysWithPrefix(String prefix);

	long inc(String key);

	long inc(String key, int timeoutSeconds);

	long inc(String key, int timeout, TimeUnit timeUnit);

	long incrBy(String key, int amount);

	long decr(String key);

	long decr(String key, int timeoutSeconds);

	long decr(String key, int timeout, TimeUnit timeUnit);

	void expireAfter(String keyOrType, int second);

	void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit);

	void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit);

	Object eval(String lua, String key, List<String> params);

	void put(String key, byte[] value);

	void put(String key, byte[] value, int timeoutSecond);

	void hset(String key, byte[] field, byte[] value);

	void hset(String key, byte[] field, byte[] value, int timeoutSeconds);

	void hmset(String key, Map<byte[], byte[]> map);

	void hmset(String key, Map<byte[], byte[]> map, int timeoutSeconds);

	byte[] hget(String key, byte[] field);

	Map<byte[], byte[]> hgetAll(String key);

	List<byte[]> hmget(String key, byte[]... fields);

	byte[] getByteValue(String key);

	void pipelinedMode();

	void singleMode();

	List<Object> syncAndReturn();

	boolean isAvailable();
}
