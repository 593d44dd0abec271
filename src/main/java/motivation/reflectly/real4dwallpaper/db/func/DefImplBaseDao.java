/*
 * Reflection-based DAO that maps the entity class's declared non-static fields to columns of one
 * table, using each field name as the column name. A field marked with McId is the primary key.
 * Without one, an implicit "_dbid" autoincrement integer column is used. Fields whose McField has
 * delete() set, and fields whose type typeWithClass cannot map, are skipped when the table is
 * created, rows are written and cursors are read. insert acts as an upsert by checking queryById
 * first and switching to update when a row exists.
 */
package motivation.reflectly.real4dwallpaper.db.func;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.db.func.annotations.McField;
import motivation.reflectly.real4dwallpaper.db.func.annotations.McId;

public abstract class DefImplBaseDao<Entity, ID> extends BaseDao {
	/**
	 * Field list of the entity class, cached by getFields() on first use.
	 */
	private Field[] mField;

	protected abstract Class<Entity> entityClass();
	
	/**
	 * Returns the first field that carries McId, or null when none has it.
	 */
	protected Field getIdField(){
		Field[] fields = getFields();
		for (Field field : fields) {
			McId idField = field.getAnnotation(McId.class);
			if (idField != null) {
				return field;
			}
		}
		return null;
	}
	
	protected String getIdName() {
		Field idField = getIdField();
		// Without an McId field, the key column is the implicit "_dbid".
		return idField == null ? "_dbid" : idField.getName();
	}


	public static <Entity> Entity cursorToEntity(Class<Entity> entityClass, Cursor cursor) {
		Entity entity;
		try {
			// The entity needs a no-argument constructor; it may be private because access is
			// forced.
			Constructor<Entity> declaredConstructor = entityClass.getDeclaredConstructor();
			declaredConstructor.setAccessible(true);

			entity = declaredConstructor.newInstance();

			// Uses the static getFields, so only fields declared on the class itself are read, not
			// inherited ones.
			Field[] fields = DefImplBaseDao.getFields(entity.getClass());
			for (int i = 0; i < fields.length; i++) {

				Field field = fields[i];

				field.setAccessible(true);

				// 是否需要进行持久化
				McField mcField = field.getAnnotation(McField.class);
				if (mcField != null && mcField.delete()) {
					continue;
				}

				Class<?> type = field.getType();

				// 检查是否支持持久化存储
				String typeString = typeWithClass(type);
				if (null == typeString) {
					continue;
				}

				String columnName = field.getName();

				// 判断是否是基础类型
				if (type == int.class || type == Integer.class) {
					// Each value is read from the column named after the field.
					int value = cursor.getInt(cursor.getColumnIndex(columnName));
					field.set(entity, value);
				} else if (type == long.class || type == Long.class) {
					long value = cursor.getLong(cursor.getColumnIndex(columnName));
					field.set(entity, value);
				} else if (type == float.class || type == Float.class) {
					float value = cursor.getFloat(cursor.getColumnIndex(columnName));
					field.set(entity, value);
				} else if (type == double.class || type == Double.class) {
					double value = cursor.getDouble(cursor.getColumnIndex(columnName));
					field.set(entity, value);
				} else if (type == short.class || type == Short.class) {
					short value = cursor.getShort(cursor.getColumnIndex(columnName));
					field.set(entity, value);
				} else if (type == boolean.class || type == Boolean.class) {
					// Booleans are stored as integers; any nonzero value reads as true.
					boolean value = cursor.getInt(cursor.getColumnIndex(columnName)) == 0 ? false : true;
					field.set(entity, value);
				} else if (type == byte[].class || type == Byte[].class) {
					byte[] value = cursor.getBlob(cursor.getColumnIndex(columnName));
					// SQLite returns a primitive byte array, so Byte[] fields get a boxed copy
					// element by element.
					if (type == Byte[].class && value != null) {
						Byte[] boxed = new Byte[value.length];
						for (int j = 0; j < value.length; j++) {
							boxed[j] = value[j];
						}
						field.set(entity, boxed);
					} else {
						field.set(entity, value);
					}
				} else if (type == String.class) {
					String value = cursor.getString(cursor.getColumnIndex(columnName));
					field.set(entity, value);
				}

			} // end for

			// Reflection failures below are printed and give null, so callers can receive null
			// entries.
			return entity;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;

	}
	
	private boolean isNumberType(Class<?> type) {
		return type == int.class || type == Integer.class
				|| type == long.class || type == Long.class
				|| type == float.class || type == Float.class
				|| type == double.class || type == Double.class
				|| type == short.class || type == Short.class;
			 
	}

	/**
	 * Maps a Java field type to an SQLite column type, or returns null for types that are not
	 * stored. Booleans become "integer" and are saved as 0 or 1.
	 */
	private static String typeWithClass(Class<?> type) {
		String typeString = null;
		// 判断是否是基础类型
		if (type == String.class) {
			typeString = "text";
		} else if (type == int.class || type == Integer.class
				|| type == long.class || type == Long.class
				|| type == short.class || type == Short.class) {
			typeString = "integer";
		} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			typeString = "real";
		} else if (type == byte[].class || type == Byte[].class) {
			typeString = "blob";
		} else if (type == boolean.class || type == Boolean.class) {
			typeString = "integer"; 
		}
		return typeString;
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		Field[] fields = getFields();

		StringBuffer sql = new StringBuffer();

		// 创建表
		String table = getTableName();
		// Example result: "create table if not exists t (id integer primary key not null,name
		// text,count integer not null)".
		sql.append("create table if not exists " + table + " (");
		
		Field idField = getIdField();
		
		if (idField != null) {
			String idName = idField.getName();
			String idType = typeWithClass(idField.getType());
			McId mcId = idField.getAnnotation(McId.class);
			if (mcId.isAutoincrement()) {
				sql.append(String.format("%s %s %s", idName, idType, "primary key autoincrement not null,"));
			} else {
				sql.append(String.format("%s %s %s", idName, idType, "primary key not null,"));
			}
		} else {
			// With no McId field, the table gets the "_dbid" autoincrement key, which the entity
			// never fills.
			sql.append(String.format("%s %s %s", getIdName(), "integer", "primary key autoincrement not null,"));
		}

		for (int i = 0; i < fields.length; i++) {

			Field field = fields[i];

			field.setAccessible(true);

			// 是否需要进行持久化
			McField mc = field.getAnnotation(McField.class);
			if (mc != null && mc.delete()) {
				continue;
			}
		    
			// The key column was already written above.
			if (field.equals(idField)) {
				continue;
				
			}
			String clname = field.getName();

			Class<?> t = field.getType();

			// 检查是否支持持久化存储
			String typeString = typeWithClass(t);
			if (null == typeString) {
				continue;
			}
			String notnull = "";
			if (idField != null) {
				// Numeric columns get "not null" only when the entity declares its own McId key.
				notnull = isNumberType(t) ? " not null" : "";
			} 
			// A comma is added after every field except the last in the array. If that last field
			// is skipped, the previous comma is left dangling and is removed below.
			sql.append(String.format("%s %s%s%s", clname, typeString, notnull, i == fields.length- 1 ? "" : ","));

		}
		if (sql.toString().endsWith(",")) {
			sql = sql.replace(sql.length() - 1, sql.length(), "");
		}

		sql.append(")");

		Logger.d("执行sql "  + sql.toString());
		db.execSQL(String.valueOf(sql));
	}
	
    public void insert(Entity entity) {
    	
    	if (entity == null) {
			return;
		}
    	
    	try {
    		Field idField = getIdField();
    		if (idField != null) {
				idField.setAccessible(true);
				ID id = (ID) idField.get(entity);
				// An existing row with the same id turns this call into an update.
				Entity oldEntity = queryById(id);
				if (oldEntity !=null) {
					update(entity);
					return;
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    	
		Field[] fields = getFields();

		StringBuffer insert = new StringBuffer();

		String table = getTableName();
		insert.append(String.format("insert into %s(", table));

		List<Object> list = new ArrayList<Object>();
		
		StringBuffer valuesBuilder = new StringBuffer();
		valuesBuilder.append("values(");
		
		for (int i = 0; i < fields.length; i++) {
			
			try {
				Field field = fields[i];
				field.setAccessible(true);
				
				 // 检查是否支持持久化存储
				Class<?> type = field.getType();
				String typeString = typeWithClass(type);
				if (typeString == null) {
					continue;
				}
				
				// 是否需要进行持久化
				McField mc = field.getAnnotation(McField.class);
				if (mc != null && mc.delete()) {
					continue;
				}
				
				// 是否已经设置了自增长
				McId mcId = field.getAnnotation(McId.class);
				// Autoincrement keys are left out so that SQLite assigns them.
				if (mcId != null && mcId.isAutoincrement()) {
					continue;
				}
				
				Object object = field.get(entity);
				
				if (field.getType() == boolean.class || field.getType() == Boolean.class) {
					boolean b = (Boolean)object;
					// Booleans are bound as 1 or 0 to match the integer column.
					object = b ? 1 : 0;
				} 
				
				insert.append(field.getName());
				valuesBuilder.append("?");
				
				// Values are collected in the same order as the "?" placeholders, so column names
				// and bound arguments stay aligned.
				list.add(object);
				if (i != fields.length-1) {
					insert.append(",");
					valuesBuilder.append(",");
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// Removes a trailing comma left when the last field was skipped. Example: fields id(auto),
		// name, flag give "insert into t(name,flag) values(?,?)".
		StringBuffer buffer = insert.toString().endsWith(",") ? insert.replace(insert.length() - 1, insert.length(), "") : insert;
		
		if (valuesBuilder.toString().endsWith(",")) {
			valuesBuilder.setLength(valuesBuilder.length() - 1);
		}
		valuesBuilder.append(")");
		buffer.append(") ").append(valuesBuilder);
		
		mDatabase.execSQL(buffer.toString(), list.toArray(new Object[list.size()]));
	}
    
    public void insert(List<Entity> list) {
    	if (list != null && !list.isEmpty()) {
    		 for (Entity entity : list) {
				insert(entity);
			}
    	}
	}
    
    public List<Entity> queryAll() {
    	
    	List<Entity> list = new ArrayList<Entity>();
    	
    	String sql = "select * from " + getTableName();
    	Cursor cursor = mDatabase.rawQuery(sql, null);
    	
		// Each row becomes an entity in cursor order; a row that fails to map adds null.
		while (cursor.moveToNext()) {
			
			Entity entity = cursorToEntity(entityClass(), cursor);
			
			list.add(entity);
		}
    	cursor.close();
    	
    	return list;
    	
	}

    public Entity queryById(ID id) {
    	if (id == null) {
			return null;
		}
    	
    	String idName = getIdName();
    	
    	String sql = String.format("select * from %s where %s=?", getTableName(), idName);
    	// The id is bound as its string form; only the first matching row is returned, and the
    	// cursor is closed in finally.
    	Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(id)});
    	
    	try {
    	if (cursor.moveToNext()) {
    		return cursorToEntity(entityClass(), cursor);
		}
    	
    	return null;
    	} finally {
    		cursor.close();
    	}
    }	
    
    
    public void update(Entity entity) {
    	
    	if (entity == null) {
			return;
		}
    	
    	Field idField = getIdField();
    	// Without an McId field there is no key to match, so nothing is updated.
    	if (idField == null) {
			return;
		}
    	
    	StringBuffer update = new StringBuffer();
    	
    	String table = getTableName();
    	update.append("update "+table +" set ");

		List<Object> list = new ArrayList<Object>();
		
		ID uid = null;
		
		Field[] fields = getFields();
		for (int i = 0; i < fields.length; i++) {
			
			try {
				Field field = fields[i];
				field.setAccessible(true);
				
				McField mc = field.getAnnotation(McField.class);
				if (mc != null &&  mc.delete()) {
					continue;
				}
				Class<?> type = field.getType();
				String typeString = typeWithClass(type);
				
				if (typeString == null ) {
					continue;
				}
				Object object = field.get(entity);

				if (field.getType() == boolean.class || field.getType() == Boolean.class) {
					boolean b = (Boolean)object;
					object = b ? 1 : 0;
				}

				// The key value is captured here and bound again for the where clause.
				if (idField.equals(field)) {
					uid = (ID) object;
				}
				
				// Every stored field is set, including the key itself. Example: id 5 and name "a"
				// give "update t set id=?,name=? where id=?" with [5, "a", 5].
				update.append(field.getName()+"=?");
				if (i != fields.length-1) {
					update.append(",");
				} 
				
				list.add(object);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
		}
		
		StringBuffer buffer = update.toString().endsWith(",") ? update.replace(update.length() - 1, update.length(), "") : update;
		
		buffer.append(" where "+ getIdName() + "=?");
		
		
		if (uid != null) {
			list.add(uid);
		}
		
		
		Logger.d("执行Sql " + buffer);
		mDatabase.execSQL(buffer.toString(), list.toArray(new Object[list.size()]));
	}
    
    
	public void delete(Entity entity) {
		if (entity == null) {
			return;
		}

		Field idField = getIdField();
		if (idField == null) {
			return;
		}

		try {
			idField.setAccessible(true);
			// The key value is read from the entity and passed to deleteById.
			ID id = (ID) idField.get(entity);

			deleteById(id);
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	public void deleteById(ID id) {
		String idName = getIdName();
		String sql = "delete from " + getTableName() + " where " + idName + "=?";
		// The id is bound as a parameter, so an id with no matching row deletes nothing.
		mDatabase.execSQL(sql, new Object[] { id });
	}
    /**
     * Deletes each entity one at a time by its key; a null or empty list does nothing.
     */
    public void deleteAll(List<Entity> list) {
    	if (list != null && !list.isEmpty()) {
    		for(Entity entity : list){
    			delete(entity);
    		}
    	}
	}

    
    /**
     * Computed once per DAO instance from entityClass().
     */
    private Field[] getFields() {
    	if (mField == null) {
    		mField = getFields(entityClass());
		}
    	return mField; 
    }

	private static Field[] getFields(Class<?> class1) {
		// getDeclaredFields excludes inherited fields; static fields are filtered out next.
		Field[] fields = class1.getDeclaredFields();

		List<Field>  list = new ArrayList<Field>();

		for (Field field : fields) {
			if (!Modifier.isStatic(field.getModifiers())) {
				list.add(field);
			}
		}

		return list.toArray(new Field[list.size()]);
	}   
}
