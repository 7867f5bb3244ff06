package kd.bos.trace;

/**
 * Stand-in for the host platform's trace span (monitoring): it records nothing.
 */
public interface TraceSpan extends AutoCloseable {
	default void addTag(String name, String value) {
	}

	@Override
	void close();
}
