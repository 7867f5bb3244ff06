package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's transactions on the PostgreSQL server that DB connects to.
 */
public class TX {
	private TX() {
	}

	public static TXHandle requiresNew() {
		return requiresNew(null);
	}

	public static TXHandle requiresNew(String name) {
		Connection connection = DB.connect();
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new KDException(e.getMessage(), e);
		}
		return new TXHandle(connection);
	}

	public static TXHandle notSupported(String name) {
		return new TXHandle(null);
	}
}
