/*
 * Runs one write action, either on another thread through run or directly through execute, under
 * the request context captured when the runner was created.
 */
package kd.bos.cache.ha.db.dao;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class DbCacheWriteRunner implements Runnable {
	private static final Log LOG = LogFactory.getLog(DbCacheWriteRunner.class);
	/**
	 * Captured at construction on the creating thread, so the thread that runs the action can
	 * install it later.
	 */
	private RequestContext rc = RequestContext.get();

	private IWriteAction writeAction;

	public DbCacheWriteRunner(IWriteAction writeAction) {
		this.writeAction = writeAction;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(rc);
		try {
			execute();
		} catch (KDException e) {
			// execute has logged it; an asynchronous write has no caller to tell
		}
	}

	public void execute() {
		// Without a captured context nothing is saved.
		if (this.rc == null) {
			return;
		}
		try {
			save();
		} catch (Exception e) {
			LOG.error(e);
			throw e instanceof KDException ? (KDException) e : new KDException(e.getMessage(), e);
		}
	}

	private void save() {
		// The write runs in a not-supported transaction scope closed by try-with-resources;
		// interning makes equal lock keys share one monitor, so actions with the same key run one
		// at a time within this JVM.
		try (final TXHandle h = TX.notSupported(DbCacheWriteRunner.class.getSimpleName())) {
			synchronized (writeAction.getLockKey().intern()) {
				writeAction.execute();
			}
		}
	}
}
