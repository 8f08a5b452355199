// Stand-in for xUtils 2's DbUtils (the library is not served): stores entities in an SQLite
// database, a table per entity class (see TableInfo) created when first used, values always bound.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.table.TableInfo;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {
	private final SQLiteOpenHelper helper;
	/** Tables known to exist in openDb; forgotten when the helper hands back another connection. */
	private final Set<String> createdTables = new HashSet<String>();
	private SQLiteDatabase openDb;

	private DbUtils(Context context, String dbName) {
		helper = new SQLiteOpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context,
				dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Tables are created per entity class when first used.
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** A DbUtils on the database file dbName of the app (opened on first use). */
	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context, dbName);
	}

	/** Every row the selector matches, in its order; an empty list when none. */
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, null);
	}

	/** The first row the selector matches, or null. */
	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<T> rows = query(selector, "1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Inserts an entity whose _id is 0 (and sets the new _id on it), else updates its row (inserting it when gone). */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		if (entity == null) {
			return;
		}
		try {
			TableInfo table = TableInfo.get(entity.getClass());
			save(db(table), table, entity);
		} catch (RuntimeException e) {
			throw new DbException(e);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/** saveOrUpdate for each entity, in one transaction. */
	public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				if (entity != null) {
					TableInfo table = TableInfo.get(entity.getClass());
					save(db(table), table, entity);
				}
			}
			db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw new DbException(e);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		} finally {
			db.endTransaction();
		}
	}

	/** Deletes the entity's row, found by its _id; nothing for null. */
	public synchronized void delete(Object entity) throws DbException {
		if (entity == null) {
			return;
		}
		try {
			TableInfo table = TableInfo.get(entity.getClass());
			long id = ((Number) table.id.get(entity)).longValue();
			if (id == 0) {
				throw new DbException("Cannot delete an unsaved " + table.type.getName());
			}
			db(table).delete(quote(table.name), "\"" + TableInfo.ID + "\" = ?", new String[] { String.valueOf(id) });
		} catch (RuntimeException e) {
			throw new DbException(e);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private SQLiteDatabase db(TableInfo table) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != openDb) {
			openDb = db;
			createdTables.clear();
		}
		if (!createdTables.contains(table.name)) {
			db.execSQL(table.createSql());
			createdTables.add(table.name);
		}
		return db;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static void save(SQLiteDatabase db, TableInfo table, Object entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : table.columns.values()) {
			put(values, f.getName(), f.get(entity));
		}
		Number idValue = (Number) table.id.get(entity);
		long id = idValue == null ? 0 : idValue.longValue();
		if (id != 0 && db.update(quote(table.name), values, "\"" + TableInfo.ID + "\" = ?",
				new String[] { String.valueOf(id) }) > 0) {
			return;
		}
		if (id != 0) {
			values.put(TableInfo.ID, id);
		}
		long newId = db.insertOrThrow(quote(table.name), TableInfo.ID, values);
		Class<?> t = table.id.getType();
		table.id.set(entity, t == int.class || t == Integer.class ? (Object) (int) newId : (Object) newId);
	}

	private static void put(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof String) {
			values.put(column, (String) value);
		} else if (value instanceof Integer) {
			values.put(column, (Integer) value);
		} else if (value instanceof Long) {
			values.put(column, (Long) value);
		} else if (value instanceof Boolean) {
			values.put(column, (Boolean) value ? 1 : 0);
		} else if (value instanceof Double) {
			values.put(column, (Double) value);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws DbException {
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			TableInfo table = selector.getTable();
			cursor = db(table).query(quote(table.name), null, selector.getWhere(), selector.getWhereArgs(),
					null, null, selector.getOrderBy(), limit);
			while (cursor.moveToNext()) {
				Object entity = table.type.getDeclaredConstructor().newInstance();
				read(cursor, table.id, entity);
				for (Field f : table.columns.values()) {
					read(cursor, f, entity);
				}
				result.add((T) entity);
			}
			return result;
		} catch (RuntimeException e) {
			throw new DbException(e);
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static void read(Cursor cursor, Field f, Object entity) throws IllegalAccessException {
		int i = cursor.getColumnIndex(f.getName());
		if (i < 0 || cursor.isNull(i)) {
			if (!f.getType().isPrimitive()) {
				f.set(entity, null);
			}
			return;
		}
		Class<?> t = f.getType();
		if (t == String.class) {
			f.set(entity, cursor.getString(i));
		} else if (t == int.class || t == Integer.class) {
			f.set(entity, cursor.getInt(i));
		} else if (t == long.class || t == Long.class) {
			f.set(entity, cursor.getLong(i));
		} else if (t == boolean.class || t == Boolean.class) {
			f.set(entity, cursor.getInt(i) != 0);
		} else if (t == double.class || t == Double.class) {
			f.set(entity, cursor.getDouble(i));
		}
	}
}
