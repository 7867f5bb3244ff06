package kd.bos.trace;

/**
 * Stand-in for the host platform's tracer (monitoring): its spans record nothing.
 */
public class Tracer {
	private Tracer() {
	}

	public static TraceSpan create(String type, String name) {
		return () -> {
		};
	}
}
