// Stand-in for xUtils 2's query selector (the library is not served): one entity class, an
// optional condition and an ordering, with column names and operators checked and values bound.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.table.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Selector {
	private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<", ">", "<=", ">=", "LIKE");

	private final TableInfo table;
	private String where;
	private String[] whereArgs;
	private final List<String> orderBy = new ArrayList<String>();

	private Selector(Class<?> entityType) {
		this.table = TableInfo.get(entityType);
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/**
	 * Sets the condition `column op value` (replacing an earlier one). op is one of =, !=, <, >, <=,
	 * >=, LIKE; a null value is allowed with = (IS NULL) and != (IS NOT NULL) only.
	 */
	public Selector where(String column, String op, Object value) {
		checkColumn(column);
		String operator = op == null ? "" : op.trim().toUpperCase(Locale.US);
		if (!OPERATORS.contains(operator)) {
			throw new IllegalArgumentException("Unsupported operator: " + op);
		}
		String col = "\"" + column + "\"";
		if (value == null) {
			if (operator.equals("=")) {
				where = col + " IS NULL";
			} else if (operator.equals("!=")) {
				where = col + " IS NOT NULL";
			} else {
				throw new IllegalArgumentException("null value with " + op);
			}
			whereArgs = null;
		} else {
			where = col + " " + operator + " ?";
			whereArgs = new String[] { value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString() };
		}
		return this;
	}

	/** Adds an ordering on column, descending when desc is true. */
	public Selector orderBy(String column, boolean desc) {
		checkColumn(column);
		orderBy.add("\"" + column + "\"" + (desc ? " DESC" : " ASC"));
		return this;
	}

	private void checkColumn(String column) {
		if (column == null || !table.hasColumn(column)) {
			throw new IllegalArgumentException("No column " + column + " in " + table.type.getName());
		}
	}

	// Read by DbUtils.

	public TableInfo getTable() {
		return table;
	}

	public String getWhere() {
		return where;
	}

	public String[] getWhereArgs() {
		return whereArgs == null ? null : whereArgs.clone();
	}

	/** The ORDER BY clause without the keywords, or null. */
	public String getOrderBy() {
		if (orderBy.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String o : orderBy) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(o);
		}
		return sb.toString();
	}
}
