package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string helpers.
 */
public class StringUtils {
	private StringUtils() {
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
