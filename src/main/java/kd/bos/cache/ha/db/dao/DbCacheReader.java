/*
 * Reads cache entries from the database cache table on the log route: single values, typed
 * key-value lookups, list elements and id lookups. Most reads first resolve a row id with one of
 * the two loadId overloads and then query values by that id, so a blank or unknown key returns an
 * empty result without a second query. Reads that filter by region also bind the current time from
 * WriteHelper as fovertime, so each call is checked against the moment it runs. Each query goes
 * through DB.query with an anonymous ResultSetHandler that turns the rows into the returned list,
 * map, set or scalar.
 */
package kd.bos.cache.ha.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;

/**
 * Has no fields, so each call builds its own parameters and handler and does not depend on earlier
 * calls.
 */
class DbCacheReader {

	/**
	 * Returns all values stored under the list entry for key, in the order the query yields them;
	 * an unresolved id gives an empty array rather than null.
	 */
	public String[] loadList(String regionKey, String key) {
		Long id = loadId(regionKey, key);
		if (id == null) {
			return new String[0];
		}

		String sql = TableConst.SEL_ENTRY_VALS_BY_ID;
		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id) };

		ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> values = new ArrayList<>(10);
				while (rs.next()) {
					String value = rs.getString("fvalue");
					values.add(value);
				}
				return values;
			}
		};

		List<String> results = DB.query(DBRoute.log, sql, params, action);

		return results.toArray(new String[0]);
	}

	/**
	 * Returns a slice of the list starting at a zero-based index; a negative index or a
	 * non-positive length returns an empty array before any database access.
	 */
	public String[] loadList(String regionKey, String key, int index, int length) {
		if (index < 0) {
			return new String[0];
		}

		if (length <= 0) {
			return new String[0];
		}

		Long id = loadId(regionKey, key);
		if (id == null) {
			return new String[0];
		}

		String sql = TableConst.SEL_ENTRY_VALS_BY_ID_SEQ_RANGE;
		// Positions are stored one-based, so index 0 maps to fseq 1; with index 2 and length 3 the
		// bounds passed are 3 and 6.
		int seq = index + 1;

		// The two fseq parameters carry the start and end positions of the range, start first.
		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id),
				new SqlParameter("fseq", Types.INTEGER, seq), new SqlParameter("fseq", Types.INTEGER, seq + length) };

		ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> values = new ArrayList<>(10);
				while (rs.next()) {
					String value = rs.getString("fvalue");
					values.add(value);
				}
				return values;
			}
		};

		List<String> results = DB.query(DBRoute.log, sql, params, action);

		return results.toArray(new String[0]);
	}

	/**
	 * Returns the single element at a zero-based index, or null for a negative index, an
	 * unresolved entry or a position with no row.
	 */
	public String loadListObject(String regionKey, String key, int index) {
		if (index < 0) {
			return null;
		}

		Long id = loadId(regionKey, key);
		if (id == null) {
			return null;
		}

		String sql = TableConst.SEL_ENTRY_VAL_BY_ID_SEQ;
		// Index 4 becomes fseq 5, matching the one-based positions used by the range read.
		int seq = index + 1;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id),
				new SqlParameter("fseq", Types.INTEGER, seq) };

		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("fvalue");
				}
				return null;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Reports the list length as the highest stored fseq; since positions are index plus one, a
	 * list holding positions 1 to 5 reports 5.
	 */
	public int loadListLength(String regionKey, String key) {
		Long id = loadId(regionKey, key);
		if (id == null) {
			return 0;
		}

		String sql = TableConst.SEL_ENTRY_MAX_SEQ_BY_ID;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id) };

		ResultSetHandler<Integer> action = new ResultSetHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					// JDBC getInt yields 0 when the aggregate is SQL NULL, so an entry with no
					// element rows also reports length 0.
					return rs.getInt("fseq");
				}
				return 0;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Reads the value of a row already known by id, without the region and current-time filter
	 * that loadId applies.
	 */
	public String load(long id) {
		String sql = TableConst.SEL_VAL_BY_ID;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id) };

		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("fvalue");
				}
				return null;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Resolves the entry through the two-argument loadId, which matches key against the type
	 * column, then reads its value by id.
	 */
	public String load(String regionKey, String key) {
		Long id = loadId(regionKey, key);
		if (id == null) {
			return null;
		}

		String sql = TableConst.SEL_VAL_BY_ID;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id) };

		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("fvalue");
				}
				return null;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Resolves the entry by region, type and key together, then reads its value by id; returns
	 * null when any part is blank or no row matches.
	 */
	public String load(String regionKey, String type, String key) {
		Long id = loadId(regionKey, type, key);
		if (id == null) {
			return null;
		}

		String sql = TableConst.SEL_VAL_BY_ID;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id) };

		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("fvalue");
				}
				return null;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Batch lookup returning one slot per input key in input order, so position i of the result
	 * answers keys[i].
	 */
	public List<String> load(String regionKey, String type, String[] keys) {
		if (keys == null || keys.length == 0) {
			return new ArrayList<>(0);
		}

		// Answer for the early exits: same length as keys with every slot null, so callers can
		// still index it by position.
		List<String> emptyList = new ArrayList<>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			emptyList.add(null);
		}

		if (regionKey == null) {
			return emptyList;
		}
		if ((type == null) || ("".equals(type))) {
			return emptyList;
		}

		// Blank keys are dropped and duplicates collapse, leaving only the keys used to filter the
		// rows.
		final Set<String> keySet = new HashSet<>(keys.length);
		for (String key : keys) {
			if ((key == null) || ("".equals(key))) {
				continue;
			}
			keySet.add(key);
		}

		if (keySet.isEmpty()) {
			return emptyList;
		}

		// One query fetches all key-value rows for the region, type and current time, and the
		// handler keeps only requested keys, giving a single round trip at the cost of reading
		// unrequested rows.
		String sql = TableConst.SEL_KEY_VALS_BY_TYPE;

		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter("fregion", Types.VARCHAR, regionKey);
		params[1] = new SqlParameter("ftype", Types.VARCHAR, type);
		params[2] = new SqlParameter("fovertime", Types.BIGINT, WriteHelper.getCurrTime().getTime());

		ResultSetHandler<Map<String, String>> action = new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				// The handler captures keys only to size the map for the expected matches.
				Map<String, String> keyValues = new HashMap<>(keys.length);
				while (rs.next()) {
					String key = rs.getString("fkey");
					if (keySet.contains(key)) {
						keyValues.put(key, rs.getString("fvalue"));
					}
				}

				return keyValues;
			}
		};

		Map<String, String> dbKeyValues = DB.query(DBRoute.log, sql, params, action);

		// Rebuild in input order: for keys a, empty, a, b with only a stored as x, the result is
		// x, null, x, null.
		List<String> results = new ArrayList<>(keys.length);
		for (String key : keys) {
			if ((key == null) || ("".equals(key))) {
				results.add(null);
			} else {
				results.add(dbKeyValues.get(key));
			}
		}

		return results;
	}

	/**
	 * Returns every key-value pair the type query yields for the region; rows with a null key are
	 * skipped, and a key repeated across rows keeps the value read last.
	 */
	public Map<String, String> loadAll(String regionKey, String type) {
		if (regionKey == null) {
			return new HashMap<>(0);
		}
		if ((type == null) || ("".equals(type))) {
			return new HashMap<>(0);
		}

		String sql = TableConst.SEL_KEY_VALS_BY_TYPE;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fregion", Types.VARCHAR, regionKey),
				new SqlParameter("ftype", Types.VARCHAR, type),
				new SqlParameter("fovertime", Types.BIGINT, WriteHelper.getCurrTime().getTime()) };

		ResultSetHandler<Map<String, String>> action = new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				Map<String, String> keyValues = new HashMap<>(10);
				while (rs.next()) {
					String key = rs.getString("fkey");
					if (key != null) {
						keyValues.put(key, rs.getString("fvalue"));
					}
				}
				return keyValues;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Existence is decided by whether loadId resolves an id, so the same blank-key and
	 * current-time rules apply.
	 */
	public boolean contains(String regionKey, String key) {
		Long id = loadId(regionKey, key);
		return id != null;
	}

	/**
	 * Same check through the typed loadId, so a blank type or key reports false without querying.
	 */
	public boolean contains(String regionKey, String type, String key) {
		Long id = loadId(regionKey, type, key);
		return id != null;
	}

	/**
	 * Lists keys of one type in query order, skipping null keys; repeated keys are kept as
	 * returned.
	 */
	public List<String> loadKeys(String regionKey, String type) {
		if (regionKey == null) {
			return new ArrayList<>(0);
		}
		if ((type == null) || ("".equals(type))) {
			return new ArrayList<>(0);
		}

		String sql = TableConst.SEL_KEYS_BY_TYPE;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fregion", Types.VARCHAR, regionKey),
				new SqlParameter("ftype", Types.VARCHAR, type),
				new SqlParameter("fovertime", Types.BIGINT, WriteHelper.getCurrTime().getTime()) };

		ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> keys = new ArrayList<>(10);
				while (rs.next()) {
					String key = rs.getString("fkey");
					if (key != null) {
						keys.add(key);
					}
				}
				return keys;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Prefix filtering happens in memory after loading all keys of the type; a null prefix keeps
	 * every non-null key, and an empty prefix matches all because startsWith of an empty string is
	 * true.
	 */
	public List<String> loadKeysWithPrefix(String regionKey, String type, final String prefix) {
		if (regionKey == null) {
			return new ArrayList<>(0);
		}
		if ((type == null) || ("".equals(type))) {
			return new ArrayList<>(0);
		}

		String sql = TableConst.SEL_KEYS_BY_TYPE;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fregion", Types.VARCHAR, regionKey),
				new SqlParameter("ftype", Types.VARCHAR, type),
				new SqlParameter("fovertime", Types.BIGINT, WriteHelper.getCurrTime().getTime()) };

		ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> keys = new ArrayList<>(10);
				while (rs.next()) {
					String key = rs.getString("fkey");
					if (key != null && (prefix == null || key.startsWith(prefix))) {
						keys.add(key);
					}
				}
				return keys;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * This variant returns values of the type column for the region rather than fkey, filtered by
	 * prefix in memory in the same way.
	 */
	public List<String> loadKeysWithPrefix(String regionKey, final String prefix) {
		if (regionKey == null) {
			return new ArrayList<>(0);
		}

		String sql = TableConst.SEL_TYPES_IN_REGION;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fregion", Types.VARCHAR, regionKey),
				new SqlParameter("fovertime", Types.BIGINT, WriteHelper.getCurrTime().getTime()) };

		ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> keys = new ArrayList<>(10);
				while (rs.next()) {
					String key = rs.getString("ftype");
					if (key != null && (prefix == null || key.startsWith(prefix))) {
						keys.add(key);
					}
				}
				return keys;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Resolves the id of a two-argument entry; the key is bound as the ftype parameter, so these
	 * entries are addressed by the type column. A null region or blank key returns null without
	 * querying.
	 */
	public Long loadId(String regionKey, String key) {
		if (regionKey == null) {
			return null;
		}
		if ((key == null) || ("".equals(key))) {
			return null;
		}

		String sql = TableConst.SEL_ID_BY_TYPE;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fregion", Types.VARCHAR, regionKey),
				new SqlParameter("ftype", Types.VARCHAR, key),
				new SqlParameter("fovertime", Types.BIGINT, WriteHelper.getCurrTime().getTime()) };

		ResultSetHandler<Long> action = new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					// Only the first row is used; any further rows the query yields are ignored.
					return rs.getLong("fid");
				}
				return null;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Resolves the id of a typed entry from region, type and key, bound with the current time; any
	 * null or blank part returns null without querying.
	 */
	public Long loadId(String regionKey, String type, String key) {
		if (regionKey == null) {
			return null;
		}
		if ((type == null) || ("".equals(type))) {
			return null;
		}
		if ((key == null) || ("".equals(key))) {
			return null;
		}

		String sql = TableConst.SEL_ID_BY_KEY;

		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fregion", Types.VARCHAR, regionKey),
				new SqlParameter("ftype", Types.VARCHAR, type), new SqlParameter("fkey", Types.VARCHAR, key),
				new SqlParameter("fovertime", Types.BIGINT, WriteHelper.getCurrTime().getTime()) };

		ResultSetHandler<Long> action = new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getLong("fid");
				}
				return null;
			}
		};

		return DB.query(DBRoute.log, sql, params, action);
	}

	/**
	 * Maps each requested key to its id with one IN query built by SqlBuilder; keys with no
	 * matching row are absent from the map.
	 */
	public Map<String, Long> loadKeyToIds(String regionKey, String type, final String[] keys) {
		if (regionKey == null) {
			return new HashMap<>(0);
		}

		if ((type == null) || ("".equals(type))) {
			return new HashMap<>(0);
		}

		if((keys==null)||(keys.length==0)){
			return new HashMap<>(0);
		}

		SqlParameter regionParam = new SqlParameter("fregion", Types.VARCHAR, regionKey);
		SqlParameter typeParam = new SqlParameter("ftype", Types.VARCHAR, type);
		SqlParameter overtimeParam = new SqlParameter("fovertime", Types.BIGINT,
				WriteHelper.getCurrTime().getTime());

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT FId, FKey FROM ").append(TableConst.T_LOG_DBCACHE);
		// Keeps rows whose FOvertime is at or after the current time; the trailing AND is
		// completed by the IN clause appended next.
		sqlBuilder.append(" WHERE FRegion = ? AND FType = ? AND FOvertime >= ? AND ", regionParam, typeParam,
				overtimeParam);
		sqlBuilder.appendIn("fkey", keys);
		// Ascending FId order matters: when a key matches several rows each put overwrites the
		// earlier one, so the map keeps the highest id; rows with ids 7 and 12 for one key leave
		// 12.
		sqlBuilder.append(" ORDER BY FId ASC ");

		ResultSetHandler<Map<String, Long>> action = new ResultSetHandler<Map<String, Long>>() {
			@Override
			public Map<String, Long> handle(ResultSet rs) throws SQLException {
				Map<String, Long> map = new HashMap<>(keys.length);
				while (rs.next()) {
					String key = rs.getString("fkey");
					Long id = rs.getLong("fid");
					if (key != null) {
						map.put(key, id);
					}
				}
				return map;
			}
		};
		return DB.query(DBRoute.log, sqlBuilder, action);
	}

	/**
	 * Same as the typed variant but matches keys against FType only, mirroring how the
	 * two-argument loadId addresses entries.
	 */
	public Map<String, Long> loadKeyToIds(String regionKey, final String[] keys) {
		if (regionKey == null) {
			return new HashMap<>(0);
		}

		if((keys==null)||(keys.length==0)){
			return new HashMap<>(0);
		}

		SqlParameter regionParam = new SqlParameter("fregion", Types.VARCHAR, regionKey);
		SqlParameter overtimeParam = new SqlParameter("fovertime", Types.BIGINT,
				WriteHelper.getCurrTime().getTime());

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT FId, FType FROM ").append(TableConst.T_LOG_DBCACHE);
		sqlBuilder.append(" WHERE FRegion = ? AND FOvertime >= ? AND ", regionParam,
				overtimeParam);
		sqlBuilder.appendIn("ftype", keys);
		sqlBuilder.append(" ORDER BY FId ASC ");

		ResultSetHandler<Map<String, Long>> action = new ResultSetHandler<Map<String, Long>>() {
			@Override
			public Map<String, Long> handle(ResultSet rs) throws SQLException {
				Map<String, Long> map = new HashMap<>(keys.length);
				while (rs.next()) {
					String key = rs.getString("ftype");
					Long id = rs.getLong("fid");
					if (key != null) {
						map.put(key, id);
					}
				}
				return map;
			}
		};
		return DB.query(DBRoute.log, sqlBuilder, action);
	}

	/**
	 * Collects the ids of rows whose type is in keyOrTypes and whose FOvertime is at or after now;
	 * the set drops repeated ids.
	 */
	public Set<Long> loadIds(String regionKey, final String[] keyOrTypes) {
		if (regionKey == null) {
			return new HashSet<>(0);
		}

		if((keyOrTypes==null)||(keyOrTypes.length==0)){
			return new HashSet<>(0);
		}

		SqlParameter regionParam = new SqlParameter("fregion", Types.VARCHAR, regionKey);
		SqlParameter overtimeParam = new SqlParameter("fovertime", Types.BIGINT,
				WriteHelper.getCurrTime().getTime());

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT FId, FType FROM ").append(TableConst.T_LOG_DBCACHE);
		sqlBuilder.append(" WHERE FRegion = ? AND FOvertime >= ? AND ", regionParam,
				overtimeParam);
		sqlBuilder.appendIn("ftype", keyOrTypes);
		sqlBuilder.append(" ORDER BY FId ASC ");

		ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {
			@Override
			public Set<Long> handle(ResultSet rs) throws SQLException {
				Set<Long> set = new HashSet<>(keyOrTypes.length);
				while (rs.next()) {
					Long id = rs.getLong("fid");
					set.add(id);
				}
				return set;
			}
		};
		return DB.query(DBRoute.log, sqlBuilder, action);
	}
}
