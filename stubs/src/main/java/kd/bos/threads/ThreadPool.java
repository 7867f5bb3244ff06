package kd.bos.threads;

/**
 * Stand-in for the host platform's thread pool.
 */
public interface ThreadPool {
	void execute(Runnable command);
}
