package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host platform's thread pools: a fixed pool of daemon threads.
 */
public class ThreadPools {
	private ThreadPools() {
	}

	public static ThreadPool newFixedThreadPool(String name, int size) {
		AtomicInteger count = new AtomicInteger();
		ExecutorService pool = Executors.newFixedThreadPool(size, runnable -> {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		return pool::execute;
	}
}
