package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDException;
import redis.clients.jedis.CommandObject;
import redis.clients.jedis.CommandObjects;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.params.SetParams;

/**
 * Stand-in for the host platform's Redis cache of a region, on the Redis server at the system
 * property redis.address (host:port, by default localhost:6379), read when a cache is made. Keys are
 * kept apart per region by the prefix "region:". Strings are Redis strings, types are hashes, lists
 * are lists and sets are sets; a list range is (index, length). Every failure to reach or use Redis
 * is thrown as KDException.
 */
public class RedisSessionlessCache implements DistributeSessionlessCache {
	private static final Map<String, JedisPooled> POOLS = new ConcurrentHashMap<>();
	private static final CommandObjects COMMANDS = new CommandObjects();

	private final JedisPooled jedis;
	private final String prefix;
	private Pipeline pipeline;

	public RedisSessionlessCache(String regionKey) {
		this.prefix = regionKey + ":";
		this.jedis = POOLS.computeIfAbsent(System.getProperty("redis.address", "localhost:6379"),
				address -> new JedisPooled(HostAndPort.from(address)));
	}

	private String key(String key) {
		return prefix + key;
	}

	private byte[] byteKey(String key) {
		return key(key).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Runs a command, or queues it while in pipelined mode (then it answers null).
	 */
	private <T> T run(CommandObject<T> command) {
		try {
			if (pipeline != null) {
				pipeline.appendCommand(command);
				return null;
			}
			return jedis.executeCommand(command);
		} catch (JedisException e) {
			throw new KDException(e.getMessage(), e);
		}
	}

	private static int toInt(Long value) {
		return value == null ? 0 : value.intValue();
	}

	private static long toLong(Long value) {
		return value == null ? 0L : value;
	}

	private static String[] toArray(Collection<String> values) {
		return values == null ? new String[0] : values.toArray(new String[0]);
	}

	/**
	 * Replaces removed items at index with the inserted ones; the rest of the list closes up.
	 */
	private void splice(String key, int index, int removed, String[] inserted) {
		List<String> values = new ArrayList<>(Arrays.asList(inserted));
		values.addAll(run(COMMANDS.lrange(key(key), (long) index + removed, -1)));
		if (index == 0) {
			run(COMMANDS.del(key(key)));
		} else {
			run(COMMANDS.ltrim(key(key), 0, index - 1L));
		}
		if (!values.isEmpty()) {
			run(COMMANDS.rpush(key(key), values.toArray(new String[0])));
		}
	}

	@Override
	public int addList(String key, String[] values) {
		return toInt(run(COMMANDS.rpush(key(key), values)));
	}

	@Override
	public int addList(String key, String[] values, int timeoutSeconds) {
		return addList(key, values, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		int length = addList(key, values);
		expireAfter(key, timeout, timeUnit);
		return length;
	}

	@Override
	public int insertList(String key, int index, String[] values) {
		splice(key, index, 0, values);
		return values.length;
	}

	@Override
	public void setListObject(String key, int index, String value) {
		run(COMMANDS.lset(key(key), index, value));
	}

	@Override
	public String[] getList(String key) {
		return toArray(run(COMMANDS.lrange(key(key), 0, -1)));
	}

	@Override
	public String[] getList(String key, int index, int length) {
		return toArray(run(COMMANDS.lrange(key(key), index, (long) index + length - 1)));
	}

	@Override
	public String getListObject(String key, int index) {
		return run(COMMANDS.lindex(key(key), index));
	}

	@Override
	public void removeListObject(String key, int index) {
		removeListObjects(key, index, 1);
	}

	@Override
	public void removeListObjects(String key, int index, int length) {
		splice(key, index, length, new String[0]);
	}

	@Override
	public int getListLength(String key) {
		return toInt(run(COMMANDS.llen(key(key))));
	}

	@Override
	public int addToSet(String key, String[] values) {
		return toInt(run(COMMANDS.sadd(key(key), values)));
	}

	@Override
	public int addToSet(String key, String[] values, int timeoutSeconds) {
		return addToSet(key, values, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
		int added = addToSet(key, values);
		expireAfter(key, timeout, timeUnit);
		return added;
	}

	@Override
	public String[] getSetValues(String key) {
		return toArray(run(COMMANDS.smembers(key(key))));
	}

	@Override
	public int getSetLength(String key) {
		return toInt(run(COMMANDS.scard(key(key))));
	}

	@Override
	public void removeSetValues(String key, String[] values) {
		run(COMMANDS.srem(key(key), values));
	}

	@Override
	public void put(String key, String value) {
		run(COMMANDS.set(key(key), value));
	}

	@Override
	public void put(String key, String value, int timeoutSeconds) {
		put(key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public void put(String key, String value, int timeout, TimeUnit timeUnit) {
		run(COMMANDS.set(key(key), value, SetParams.setParams().px(timeUnit.toMillis(timeout))));
	}

	@Override
	public void put(String type, Map<String, String> keyValues) {
		run(COMMANDS.hset(key(type), keyValues));
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
		put(type, keyValues, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
		put(type, keyValues);
		expireAfter(type, timeout, timeUnit);
	}

	@Override
	public void put(String type, String key, String value) {
		run(COMMANDS.hset(key(type), key, value));
	}

	@Override
	public void put(String type, String key, String value, int timeoutSeconds) {
		put(type, key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
		put(type, key, value);
		expireAfter(type, timeout, timeUnit);
	}

	@Override
	public String get(String key) {
		return run(COMMANDS.get(key(key)));
	}

	@Override
	public String get(String type, String key) {
		return run(COMMANDS.hget(key(type), key));
	}

	@Override
	public List<String> get(String type, String[] keys) {
		return run(COMMANDS.hmget(key(type), keys));
	}

	@Override
	public Map<String, String> getAll(String type) {
		return run(COMMANDS.hgetAll(key(type)));
	}

	@Override
	public void remove(String key) {
		run(COMMANDS.del(key(key)));
	}

	@Override
	public void remove(String[] keys) {
		run(COMMANDS.del(Arrays.stream(keys).map(this::key).toArray(String[]::new)));
	}

	@Override
	public void remove(String type, String key) {
		run(COMMANDS.hdel(key(type), key));
	}

	@Override
	public void remove(String type, String[] keys) {
		run(COMMANDS.hdel(key(type), keys));
	}

	@Override
	public void removeType(String type) {
		run(COMMANDS.del(key(type)));
	}

	@Override
	public boolean contains(String key) {
		return Boolean.TRUE.equals(run(COMMANDS.exists(key(key))));
	}

	@Override
	public boolean contains(String type, String key) {
		return Boolean.TRUE.equals(run(COMMANDS.hexists(key(type), key)));
	}

	@Override
	public List<String> getKeys(String type) {
		return new ArrayList<>(run(COMMANDS.hkeys(key(type))));
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		return getKeys(type).stream().filter(key -> key.startsWith(prefix)).collect(Collectors.toList());
	}

	@Override
	public List<String> getKeysWithPrefix(String prefix) {
		return run(COMMANDS.keys(this.prefix + "*")).stream().map(key -> key.substring(this.prefix.length()))
				.filter(key -> key.startsWith(prefix)).collect(Collectors.toList());
	}

	@Override
	public long inc(String key) {
		return toLong(run(COMMANDS.incr(key(key))));
	}

	@Override
	public long inc(String key, int timeoutSeconds) {
		return inc(key, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public long inc(String key, int timeout, TimeUnit timeUnit) {
		long value = inc(key);
		expireAfter(key, timeout, timeUnit);
		return value;
	}

	@Override
	public long incrBy(String key, int amount) {
		return toLong(run(COMMANDS.incrBy(key(key), amount)));
	}

	@Override
	public long decr(String key) {
		return toLong(run(COMMANDS.decr(key(key))));
	}

	@Override
	public long decr(String key, int timeoutSeconds) {
		return decr(key, timeoutSeconds, TimeUnit.SECONDS);
	}

	@Override
	public long decr(String key, int timeout, TimeUnit timeUnit) {
		long value = decr(key);
		expireAfter(key, timeout, timeUnit);
		return value;
	}

	@Override
	public void expireAfter(String keyOrType, int second) {
		expireAfter(keyOrType, second, TimeUnit.SECONDS);
	}

	@Override
	public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
		run(COMMANDS.pexpire(key(keyOrType), timeUnit.toMillis(timeout)));
	}

	@Override
	public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
		expireAfter(keyOrType, timeout, timeUnit);
	}

	@Override
	public Object eval(String lua, String key, List<String> params) {
		return run(COMMANDS.eval(lua, Collections.singletonList(key(key)), params));
	}

	@Override
	public void put(String key, byte[] value) {
		run(COMMANDS.set(byteKey(key), value));
	}

	@Override
	public void put(String key, byte[] value, int timeoutSecond) {
		run(COMMANDS.set(byteKey(key), value, SetParams.setParams().ex(timeoutSecond)));
	}

	@Override
	public void hset(String key, byte[] field, byte[] value) {
		run(COMMANDS.hset(byteKey(key), field, value));
	}

	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
		hset(key, field, value);
		expireAfter(key, timeoutSeconds);
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> map) {
		run(COMMANDS.hset(byteKey(key), map));
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> map, int timeoutSeconds) {
		hmset(key, map);
		expireAfter(key, timeoutSeconds);
	}

	@Override
	public byte[] hget(String key, byte[] field) {
		return run(COMMANDS.hget(byteKey(key), field));
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		return run(COMMANDS.hgetAll(byteKey(key)));
	}

	@Override
	public List<byte[]> hmget(String key, byte[]... fields) {
		return run(COMMANDS.hmget(byteKey(key), fields));
	}

	@Override
	public byte[] getByteValue(String key) {
		return run(COMMANDS.get(byteKey(key)));
	}

	@Override
	public void pipelinedMode() {
		try {
			pipeline = jedis.pipelined();
		} catch (JedisException e) {
			throw new KDException(e.getMessage(), e);
		}
	}

	@Override
	public void singleMode() {
		if (pipeline != null) {
			pipeline.close();
			pipeline = null;
		}
	}

	@Override
	public List<Object> syncAndReturn() {
		return pipeline == null ? new ArrayList<>() : pipeline.syncAndReturnAll();
	}

	@Override
	public boolean isAvailable() {
		try {
			return "PONG".equals(jedis.executeCommand(COMMANDS.ping()));
		} catch (JedisException e) {
			return false;
		}
	}
}
