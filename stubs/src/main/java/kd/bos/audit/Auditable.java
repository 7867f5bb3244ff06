package kd.bos.audit;

/**
 * Stand-in for the host platform's audit record, closed when the audited call ends.
 */
public interface Auditable extends AutoCloseable {
	@Override
	void close();
}
