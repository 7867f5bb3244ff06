package kd.bos.exception;

/**
 * Stand-in for the host platform's unchecked exception, thrown by the host's Redis cache and
 * database stand-ins when their server fails or can't be reached.
 */
public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message, Throwable cause) {
		super(message, cause);
	}
}
