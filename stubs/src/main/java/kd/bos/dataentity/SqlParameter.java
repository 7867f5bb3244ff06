package kd.bos.dataentity;

/**
 * Stand-in for the host platform's SQL parameter: the database stand-in binds its value as it is.
 */
public class SqlParameter {
	private final Object value;

	public SqlParameter(String name, int sqlType, Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
