/*
 * Implements the DB-backed cache interface as a thin layer that records a trace span and an audit
 * entry around calls to DbCacheReader and DbCacheWriter. Most operations open a TraceSpan and an
 * Auditable in try-with-resources, tag the span with the region, key, type or index arguments, and
 * then delegate. Reads go to a new reader and writes go to a new writer built from the caller's
 * OperateOption. Overloads without a seconds argument fill in WriteHelper.getDefaultTimeout(). The
 * hash-style methods reuse the keyPrefix/key overloads, passing the hash key as keyPrefix and the
 * field as key, and convert strings to UTF-8 bytes; the class holds no instance state.
 */
package kd.bos.cache.ha.db.dao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.ha.db.IDbCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 使用DB进行缓存存储。
 */
public class DbCacheImpl implements IDbCache {

    /**
     * Audit categories passed as the first argument of every Audit.audit call in this class.
     */
    private static final String AUDIT_NAMES = "db,dbcache";
    /**
     * Span name shared by all traced operations; the second argument of Tracer.create names the
     * operation itself.
     */
    private static final String TRACE_NAME = "dbcache";
    /**
     * Tag names used on spans; these are fixed labels, so renaming one changes what trace queries
     * must search for.
     */
    private static final String REGION = "region";
    private static final String TYPE = "type";
    private static final String KEY = "key";
    private static final String INDEX = "index";
    private static final String LENGTH = "length";
    private static final String VALUES = "values";
    private static final String VALUE = "value";
    /**
     * Operation names shared by several overloads, so all put, get, remove and contains variants
     * appear under one span and audit name each.
     */
    private static final String PUT_STR = "put";
    private static final String GET_STR = "get";
    private static final String REMOVE_STR = "remove";
    private static final String CONTAINS_STR = "contains";
    private static final String GET_KEYS_WITH_PREFIX = "getKeysWithPrefix";
    private static final String INCRBY_STR = "incrBy";

    /**
     * 获取DB访问对象
     */
    private DbCacheReader getReader() {
        // A fresh reader is created on every call and takes no OperateOption, so reads never see
        // the caller's option.
        return new DbCacheReader();
    }

    private DbCacheWriter getWriter(OperateOption option) {
        // A fresh writer is created per call with the caller's option; clearOvertimeValues passes
        // null here because it receives no option.
        return new DbCacheWriter(option);
    }

    /**
     * 截断字符串以便于拼接进追踪报文，防止引入的字符过多
     */
    private static String truncateValue(String value) {
        // Only strings longer than 100 characters are cut: a 150-character value becomes its first
        // 100 characters plus "......", 106 in all; null or shorter values pass through unchanged.
        if (value != null && value.length() > 100) {
            return value.substring(0, 100) + "......";
        }
        return value;
    }

    @Override
    public int addList(final String regionKey, final String key, final String[] values, final OperateOption option) {
        // Delegates with the default timeout, so the trace and audit are recorded once, by the
        // timed overload.
        return addList(regionKey, key, values, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public int addList(final String regionKey, final String key, final String[] values, final int seconds, final OperateOption option) {
        // Resources close in reverse order, audit first and then span, even when the writer
        // throws; the exception still reaches the caller.
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "addList");
             Auditable audit = Audit.audit(AUDIT_NAMES, "addList", regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            // Arrays.toString renders a null array as "null", and truncation keeps a large list
            // from bloating the span.
            tracer.addTag(VALUES, truncateValue(Arrays.toString(values)));
            // The writer's int result is returned unchanged.
            return getWriter(option).addList(regionKey, key, values, seconds);
        }
    }

    @Override
    public int insertList(final String regionKey, final String key, final int index, final String[] values, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "insertList");
             Auditable audit = Audit.audit(AUDIT_NAMES, "insertList", regionKey, key, index);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            // Span tags take strings, so numeric arguments are converted with String.valueOf.
            tracer.addTag(INDEX, String.valueOf(index));
            tracer.addTag(VALUES, truncateValue(Arrays.toString(values)));
            return getWriter(option).insertList(regionKey, key, index, values);
        }
    }

    @Override
    public void setListObject(final String regionKey, final String key, final int index,
                              final String value, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "setListObject");
             Auditable audit = Audit.audit(AUDIT_NAMES, "setListObject", regionKey, key, index);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            tracer.addTag(INDEX, String.valueOf(index));
            tracer.addTag(VALUE, truncateValue(value));
            // No timeout is passed here, unlike addList, so replacing an element leaves the list's
            // expiry to the writer.
            getWriter(option).setListObject(regionKey, key, index, value);
        }
    }

    @Override
    public String[] getList(final String regionKey, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "getList");
             Auditable audit = Audit.audit(AUDIT_NAMES, "getList", regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            // The option parameter is not forwarded, because getReader builds the reader without
            // it.
            return getReader().loadList(regionKey, key);
        }
    }

    @Override
    public String[] getList(final String regionKey, final String key, final int index, final int length, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "getList");
             Auditable audit = Audit.audit(AUDIT_NAMES, "getList", regionKey, key, index, length);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            tracer.addTag(INDEX, String.valueOf(index));
            tracer.addTag(LENGTH, String.valueOf(length));
            // Index and length go to the reader as given; this class does no range checking.
            return getReader().loadList(regionKey, key, index, length);
        }
    }

    @Override
    public String getListObject(final String regionKey, final String key, final int index, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "getListObject");
             Auditable audit = Audit.audit(AUDIT_NAMES, "getListObject", regionKey, key, index);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            tracer.addTag(INDEX, String.valueOf(index));
            return getReader().loadListObject(regionKey, key, index);
        }
    }

    @Override
    public void removeListObject(final String regionKey, final String key, final int index, final OperateOption option) {
        // A single removal is a range of length 1, so it is traced and audited as
        // removeListObjects.
        removeListObjects(regionKey, key, index, 1, option);
    }

    @Override
    public void removeListObjects(final String regionKey, final String key, final int index, final int length, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "removeListObjects");
             Auditable audit = Audit.audit(AUDIT_NAMES, "removeListObjects", regionKey, key, index, length);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            tracer.addTag(INDEX, String.valueOf(index));
            tracer.addTag(LENGTH, String.valueOf(length));
            getWriter(option).removeListObjects(regionKey, key, index, length);
        }
    }

    @Override
    public int getListLength(final String regionKey, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "getListLength");
             Auditable audit = Audit.audit(AUDIT_NAMES, "getListLength", regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            return getReader().loadListLength(regionKey, key);
        }
    }

    @Override
    public void put(final String regionKey, final String key, final String value, final OperateOption option) {
        // Default-timeout overload; recording happens once, in the timed overload.
        put(regionKey, key, value, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public void put(final String regionKey, final String key, final String value, final int seconds, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, PUT_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, PUT_STR, regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            tracer.addTag(VALUE, truncateValue(value));
            getWriter(option).put(regionKey, key, value, seconds);
        }
    }

    @Override
    public void put(final String regionKey, final String type, final Map<String, String> map, final OperateOption option) {
        // The type argument is passed on as the keyPrefix of the timed overload.
        put(regionKey, type, map, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public void put(final String regionKey, final String keyPrefix, final Map<String, String> map, final int seconds, final OperateOption option) {
        // The map contents are neither tagged nor audited; only the region and keyPrefix are
        // recorded.
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, PUT_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, PUT_STR, regionKey, keyPrefix);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            getWriter(option).put(regionKey, keyPrefix, map, seconds);
        }
    }

    @Override
    public void put(final String regionKey, final String type, final String key, final String value, final OperateOption option) {
        put(regionKey, type, key, value, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public void put(final String regionKey, final String type, final String key, final String value, final int seconds, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, PUT_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, PUT_STR, regionKey, type, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, type);
            tracer.addTag(KEY, key);
            tracer.addTag(VALUE, truncateValue(value));
            getWriter(option).put(regionKey, type, key, value, seconds);
        }
    }

    @Override
    public String get(final String regionKey, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, GET_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, GET_STR, regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            // A single-level lookup: the value is addressed by region and key only.
            return getReader().load(regionKey, key);
        }
    }

    @Override
    public String get(final String regionKey, final String keyPrefix, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, GET_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, GET_STR, regionKey, keyPrefix, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            tracer.addTag(KEY, key);
            // A two-level lookup: the value is addressed by region, keyPrefix and key.
            return getReader().load(regionKey, keyPrefix, key);
        }
    }

    @Override
    public List<String> get(final String regionKey, final String keyPrefix, final String[] keys, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, GET_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, GET_STR, regionKey, keyPrefix, keys);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            // The whole key array is logged as one truncated string rather than as one tag per
            // key.
            tracer.addTag("keys", truncateValue(Arrays.toString(keys)));
            return getReader().load(regionKey, keyPrefix, keys);
        }
    }

    @Override
    public Map<String, String> getAll(final String regionKey, final String keyPrefix, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "getAll");
             Auditable audit = Audit.audit(AUDIT_NAMES, "getAll", regionKey, keyPrefix);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            // Returns whatever map the reader builds for every key under keyPrefix; hgetAll relies
            // on this result.
            return getReader().loadAll(regionKey, keyPrefix);
        }
    }

    @Override
    public void remove(final String regionKey, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, REMOVE_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            // Single-level removal, matching get(regionKey, key).
            getWriter(option).remove(regionKey, key);
        }
    }

    @Override
    public void remove(final String regionKey, final String[] keys, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, REMOVE_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, regionKey, keys);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag("keys", truncateValue(Arrays.toString(keys)));
            // Batch removal of single-level keys in one writer call.
            getWriter(option).remove(regionKey, keys);
        }
    }

    @Override
    public void remove(final String regionKey, final String keyPrefix, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, REMOVE_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, regionKey, keyPrefix, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            tracer.addTag(KEY, key);
            // Two-level removal, matching get(regionKey, keyPrefix, key).
            getWriter(option).remove(regionKey, keyPrefix, key);
        }
    }

    @Override
    public void remove(final String regionKey, final String keyPrefix, final String[] keys, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, REMOVE_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, regionKey, keys);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            tracer.addTag("keys", truncateValue(Arrays.toString(keys)));
            getWriter(option).remove(regionKey, keyPrefix, keys);
        }
    }

    @Override
    public void removeType(final String regionKey, final String keyPrefix, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "removeType");
             Auditable audit = Audit.audit(AUDIT_NAMES, "removeType", regionKey, keyPrefix);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            // Removes by region and keyPrefix through a single writer call.
            getWriter(option).removeType(regionKey, keyPrefix);
        }
    }

    @Override
    public boolean contains(final String regionKey, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, CONTAINS_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, CONTAINS_STR, regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            // The result comes straight from the reader; no value is loaded.
            return getReader().contains(regionKey, key);
        }
    }

    @Override
    public boolean contains(final String regionKey, final String keyPrefix, final String key, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, CONTAINS_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, CONTAINS_STR, regionKey, keyPrefix, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            tracer.addTag(KEY, key);
            return getReader().contains(regionKey, keyPrefix, key);
        }
    }

    @Override
    public List<String> getKeys(final String regionKey, final String keyPrefix, final OperateOption option) {
        // Listing all keys is a prefix search with a null prefix, which skips the prefix tag below
        // and reaches the reader as null.
        return getKeysWithPrefix(regionKey, keyPrefix, null, option);
    }

    @Override
    public List<String> getKeysWithPrefix(final String regionKey, final String keyPrefix, final String prefix, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, GET_KEYS_WITH_PREFIX);
             Auditable audit = Audit.audit(AUDIT_NAMES, "getKyesWithPrefix", regionKey, keyPrefix, prefix);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(TYPE, keyPrefix);
            // Guard needed because getKeys passes null; without it a null tag value would be added
            // to the span.
            if (prefix != null) {
                tracer.addTag("prefix", prefix);
            }
            return getReader().loadKeysWithPrefix(regionKey, keyPrefix, prefix);
        }
    }

    @Override
    public List<String> getKeysWithPrefix(final String regionKey, final String prefix, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, GET_KEYS_WITH_PREFIX);
             Auditable audit = Audit.audit(AUDIT_NAMES, GET_KEYS_WITH_PREFIX, regionKey, prefix);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag("prefix", prefix);
            // This overload has no keyPrefix, so the reader searches single-level keys of the
            // region by prefix.
            return getReader().loadKeysWithPrefix(regionKey, prefix);
        }
    }

    @Override
    public long inc(final String regionKey, final String key, final OperateOption option) {
        // Default-timeout overload of the timed inc.
        return inc(regionKey, key, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public long inc(final String regionKey, final String key, final int seconds, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "inc");
             Auditable audit = Audit.audit(AUDIT_NAMES, "inc", regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            // Returns the counter value produced by the writer as a long.
            return getWriter(option).inc(regionKey, key, seconds);
        }
    }

    @Override
    public long incrBy(final String regionKey, final String key, final int add, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, INCRBY_STR);
             Auditable audit = Audit.audit(AUDIT_NAMES, INCRBY_STR, regionKey, key, add);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            tracer.addTag("amount", String.valueOf(add));
            // Unlike inc and decr, incrBy takes no seconds argument, so the writer receives no
            // timeout from this call.
            return getWriter(option).incrBy(regionKey, key, add);
        }
    }

    @Override
    public long decr(final String regionKey, final String key, final OperateOption option) {
        // Default-timeout overload of the timed decr.
        return decr(regionKey, key, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public long decr(final String regionKey, final String key, final int seconds, final OperateOption option) {
        try (TraceSpan tracer = Tracer.create(TRACE_NAME, "decr");
             Auditable audit = Audit.audit(AUDIT_NAMES, "decr", regionKey, key);) {
            tracer.addTag(REGION, regionKey);
            tracer.addTag(KEY, key);
            return getWriter(option).decr(regionKey, key, seconds);
        }
    }

    @Override
    public void expireAfter(String regionKey, String keyOrPrefix, int timeout, OperateOption option) {
        // The expiry methods are neither traced nor audited; they only delegate to the writer.
        getWriter(option).expireAfter(regionKey, keyOrPrefix, timeout);
    }

    @Override
    public void expireAfterImmediateEffect(String regionKey, String keyOrPrefix, int timeout, OperateOption option) {
        // Same as expireAfter but calls the writer's immediate-effect variant; no span or audit is
        // recorded.
        getWriter(option).expireAfterImmediateEffect(regionKey, keyOrPrefix, timeout);

    }

    @Override
    public void clearOvertimeValues() {
        // Not traced; the writer is built with a null option because the interface method takes
        // none.
        getWriter(null).clearOvertimeValues();
    }

    @Override
    public byte[] getByteValue(String regionKey, String key, OperateOption option) {
        // Goes through the traced get, so a span and audit entry are recorded under "get".
        String result = this.get(regionKey, key, option);
        if (result != null) {
            return result.getBytes(StandardCharsets.UTF_8);
        }
        // A missing value yields an empty array, never null; a stored empty string also yields an
        // empty array, so the two cases look the same to callers.
        return new byte[0];
    }

    @Override
    public void hset(String regionKey, String key, String field, String value, OperateOption option) {
        this.hset(regionKey, key, field, value, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public void hset(String regionKey, String key, String field, String value, int seconds, OperateOption option) {
        // Builds a one-entry map, the field mapped to the value, and stores it through the
        // keyPrefix map put, with the hash key used as keyPrefix.
        Map<String, String> map = new HashMap<>(8);
        map.put(field, value);
        this.put(regionKey, key, map, seconds, option);
    }

    @Override
    public void hmset(String regionKey, String key, Map<String, String> hash, OperateOption option) {
        // Stores the hash as a map under keyPrefix key, using the default timeout.
        this.put(regionKey, key, hash, WriteHelper.getDefaultTimeout(), option);
    }

    @Override
    public void hmset(String regionKey, String key, Map<String, String> hash, int seconds, OperateOption option) {
        // Same as the map put overload; hmset only renames it for hash-style callers.
        this.put(regionKey, key, hash, seconds, option);
    }

    @Override
    public byte[] hget(String regionKey, String key, String field, OperateOption option) {
        // The hash key becomes the keyPrefix and the field becomes the key of the two-level get.
        String result = this.get(regionKey, key, field, option);
        if (result != null) {
            return result.getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String regionKey, String key, OperateOption option) {
        // Loads every field under the hash key through the traced getAll, then encodes each key
        // and value as UTF-8.
        Map<String, String> results = this.getAll(regionKey, key, option);
        if (results != null) {
            Map<byte[], byte[]> ret = new HashMap<>(results.size());
            for (Map.Entry<String, String> entry : results.entrySet()) {
                // Java arrays use identity equals and hashCode, so callers cannot look up an entry
                // of the returned map by a new byte array with equal content; they must iterate.
                ret.put(entry.getKey().getBytes(StandardCharsets.UTF_8), entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
            return ret;
        }
        // A null result from getAll becomes an empty, immutable map.
        return Collections.emptyMap();
    }

    @Override
    public List<byte[]> hmget(String regionKey, String key, String[] fields, OperateOption option) {
        // Loads the fields through the traced batch get; the returned list follows the order
        // produced by the reader.
        List<String> results = this.get(regionKey, key, fields, option);
        if (results != null) {
            List<byte[]> ret = new ArrayList<>(results.size());
            for (String result : results) {
                ret.add(result.getBytes(StandardCharsets.UTF_8));
            }
            return ret;
        }
        // A null result becomes an empty, immutable list.
        return Collections.EMPTY_LIST;
    }
}
