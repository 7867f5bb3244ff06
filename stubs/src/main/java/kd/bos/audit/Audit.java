package kd.bos.audit;

/**
 * Stand-in for the host platform's audit (monitoring): it records nothing.
 */
public class Audit {
	private Audit() {
	}

	public static Auditable audit(String names, String operation, Object... args) {
		return () -> {
		};
	}
}
