// Stand-in helper for the xUtils 2 database layer (the library is not served): how an entity class
// maps to a table, found by reflection and shared by DbUtils and Selector.
package com.lidroid.xutils.db.table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of an entity class: named after the class's full name with dots turned into
 * underscores; a column per non-static, non-transient field of a supported type (String, int,
 * long, boolean, double and their boxes), the class's own and its superclasses'; the `_id` field
 * (int or long) is the INTEGER PRIMARY KEY AUTOINCREMENT key.
 */
public final class TableInfo {
	public static final String ID = "_id";
	private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

	public final Class<?> type;
	public final String name;
	public final Field id;
	/** Columns other than the id, by name, in declaration order. */
	public final Map<String, Field> columns;

	private TableInfo(Class<?> type) {
		this.type = type;
		this.name = type.getName().replace('.', '_').replace('$', '_');
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		Field idField = null;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
						|| sqlType(f.getType()) == null || fields.containsKey(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				if (ID.equals(f.getName())) {
					Class<?> t = f.getType();
					if (t == int.class || t == Integer.class || t == long.class || t == Long.class) {
						idField = f;
					}
				} else {
					fields.put(f.getName(), f);
				}
			}
		}
		if (idField == null) {
			throw new IllegalArgumentException(type.getName() + " has no int or long _id field");
		}
		this.id = idField;
		this.columns = Collections.unmodifiableMap(fields);
	}

	public static synchronized TableInfo get(Class<?> type) {
		TableInfo info = CACHE.get(type);
		if (info == null) {
			info = new TableInfo(type);
			CACHE.put(type, info);
		}
		return info;
	}

	public boolean hasColumn(String column) {
		return ID.equals(column) || columns.containsKey(column);
	}

	public String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
				.append("\" (\"" + ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns.values()) {
			sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
		}
		return sql.append(")").toString();
	}

	/** The column type for a field type, or null when it is not stored. */
	static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class) {
			return "REAL";
		}
		return null;
	}
}
