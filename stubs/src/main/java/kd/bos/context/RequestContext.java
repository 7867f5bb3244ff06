package kd.bos.context;

/**
 * Stand-in for the host platform's request context: the host sets one on the thread of every
 * request; get() gives the current thread's context, or null when it has none.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void copyAndSet(RequestContext rc) {
		CURRENT.set(rc == null ? null : new RequestContext());
	}
}
