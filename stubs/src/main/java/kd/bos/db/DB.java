/*
 * Each route argument is ignored here, so every statement goes to the one database named by the
 * system properties, unlike the host's DB, which picks its database by the route given.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's database access: hands every statement on to the PostgreSQL
 * server named by the system properties db.url, db.user and db.password (by default
 * jdbc:postgresql://localhost:5432/test as postgres), after turning the host's SQL dialect into
 * PostgreSQL's. The first connection creates the component's tables from its schema file.
 */
public class DB {
	private static final String SCHEMA = "/kd/bos/cache/ha/db/dbcache.sql";
	private static final Pattern SELECT_TOP = Pattern.compile("(?is)\\s*select\\s+top\\s+(\\d+)\\s+(.*)");
	private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 20);
	private static volatile boolean schemaCreated;

	private DB() {
	}

	private interface StatementWork<T> {
		T run(PreparedStatement statement) throws SQLException;
	}

	public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
		return query(sql, (Object[]) params, handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(sql.getSql(), sql.getParams(), handler);
	}

	private static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(sql, params, statement -> {
			try (ResultSet rs = statement.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	public static void execute(DBRoute route, String sql, SqlParameter[] params) {
		run(sql, params, PreparedStatement::executeUpdate);
	}

	public static void execute(DBRoute route, SqlBuilder sql) {
		run(sql.getSql(), sql.getParams(), PreparedStatement::executeUpdate);
	}

	public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		run(sql, new Object[0], statement -> {
			for (Object[] params : paramsList) {
				bind(statement, params);
				statement.addBatch();
			}
			return statement.executeBatch();
		});
	}

	public static long genGlobalLongId() {
		return NEXT_ID.incrementAndGet();
	}

	public static long[] genGlobalLongIds(int count) {
		long last = NEXT_ID.addAndGet(count);
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = last - count + 1 + i;
		}
		return ids;
	}

	/**
	 * A new connection to the database, with auto-commit on.
	 */
	public static Connection connect() {
		try {
			Connection connection = DriverManager.getConnection(
					System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"),
					System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""));
			if (!schemaCreated) {
				createSchema(connection);
			}
			return connection;
		} catch (SQLException | IOException e) {
			throw new KDException(e.getMessage(), e);
		}
	}

	private static synchronized void createSchema(Connection connection) throws SQLException, IOException {
		if (schemaCreated) {
			return;
		}
		try (InputStream in = DB.class.getResourceAsStream(SCHEMA); Statement statement = connection.createStatement()) {
			statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		schemaCreated = true;
	}

	private static <T> T run(String sql, Object[] params, StatementWork<T> work) {
		Connection tx = TXHandle.currentConnection();
		try (Connection own = tx == null ? connect() : null) {
			try (PreparedStatement statement = (tx == null ? own : tx).prepareStatement(toPostgres(sql))) {
				bind(statement, params);
				return work.run(statement);
			}
		} catch (SQLException e) {
			throw new KDException(e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
			if (value instanceof Date && !(value instanceof Timestamp)) {
				value = new Timestamp(((Date) value).getTime());
			}
			statement.setObject(i + 1, value);
		}
	}

	/**
	 * The host's dialect in PostgreSQL's: "select top N ..." ends in "limit N", and "insert t(" and
	 * "delete t where" name their table after "into" and "from".
	 */
	private static String toPostgres(String sql) {
		Matcher top = SELECT_TOP.matcher(sql);
		if (top.matches()) {
			sql = "select " + top.group(2) + " limit " + top.group(1);
		}
		return sql.replaceFirst("(?i)^\\s*insert\\s+(?!into\\s)", "insert into ")
				.replaceFirst("(?i)^\\s*delete\\s+(?!from\\s)", "delete from ");
	}
}
