package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the host platform's query result handler.
 */
public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws SQLException;
}
