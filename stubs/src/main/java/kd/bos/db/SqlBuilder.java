package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host platform's SQL builder: SQL text with its parameters in order.
 */
public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		Collections.addAll(params, values);
		return this;
	}

	public SqlBuilder appendIn(String field, Object[] values) {
		sql.append(field).append(" in (").append(String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
		Collections.addAll(params, values);
		return this;
	}

	String getSql() {
		return sql.toString();
	}

	Object[] getParams() {
		return params.toArray();
	}
}
