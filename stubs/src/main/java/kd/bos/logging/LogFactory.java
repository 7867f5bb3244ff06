package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host platform's log factory: logs go to java.util.logging.
 */
public class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return e -> logger.log(Level.SEVERE, e.getMessage(), e);
	}
}
