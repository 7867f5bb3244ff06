package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's transaction handle: while open, every statement of its thread
 * runs on its connection; closing it commits, or rolls back after markRollback. A handle with no
 * connection runs its statements outside any transaction.
 */
public class TXHandle implements AutoCloseable {
	private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	private final Connection connection;
	private boolean rollback;

	TXHandle(Connection connection) {
		this.connection = connection;
		OPEN.get().push(this);
	}

	/**
	 * The connection of the current thread's innermost transaction, or null outside a transaction.
	 */
	public static Connection currentConnection() {
		TXHandle handle = OPEN.get().peek();
		return handle == null ? null : handle.connection;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		OPEN.get().remove(this);
		if (connection == null) {
			return;
		}
		try (Connection c = connection) {
			if (rollback) {
				c.rollback();
			} else {
				c.commit();
			}
		} catch (SQLException e) {
			throw new KDException(e.getMessage(), e);
		}
	}
}
