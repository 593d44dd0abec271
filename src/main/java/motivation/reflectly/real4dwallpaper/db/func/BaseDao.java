/*
 * Base class for a table-level DAO whose schema version is kept in shared preferences instead of
 * by the SQLite helper. open() opens a writable database and compares the stored version with
 * getCurrentVersion(). It then runs onCreate, onUpdate or onDowngrade, saves the new version and
 * calls initTable(). requestResourceAndWait() and finish() are a lock pair on this instance's
 * monitor that callers place around each operation.
 */
package motivation.reflectly.real4dwallpaper.db.func;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;

public abstract class BaseDao {

	/**
	 * Assigned in open(); every query method needs open() to have run first.
	 */
	protected SQLiteDatabase mDatabase;
	private DBSQLiteOpenHelper mHelper;


	protected BaseDao() {
	}


	protected abstract void onUpdate(int newVersion, int oldVersion, SQLiteDatabase db);
	protected abstract void onDowngrade(int newVersion, int oldVersion, SQLiteDatabase db);
	protected abstract void onCreate(SQLiteDatabase db);
	
	protected abstract int getCurrentVersion();
	protected abstract String getTableName();
	protected abstract String getDbName();
	protected abstract String getPath();
	protected void initTable() {
	}

	protected boolean checkDbChanged() {
		return false;
	}
	
	/**
	 * 检查表中是否存在该列
	 * @param tableName
	 * @param columnName
	 * @return 存在返回 true
	 */
	protected boolean checkColumnExists(String tableName,String columnName) {
		boolean result = false;
        Cursor cursor = null;
        try{
            cursor = mDatabase.rawQuery( String.format("pragma table_info('%s')",tableName) , new String[]{});
            while(cursor.moveToNext()){
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if(TextUtils.equals(name, columnName)){
                    result = true;
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return result;
    }

	void open() {
		// The helper version is fixed at 1, so migrations are driven by the preference value read
		// below, not by the helper.
		mHelper = new DBSQLiteOpenHelper(getDbName(), getPath(), null, 1);
		
		mDatabase = mHelper.getWritableDatabase();

		SharedPreferences sp = Real4dApplication.current().getSharedPreferences("__", Context.MODE_PRIVATE);
		String key = getDaoKey();
		// -1 means no version is saved for this key yet. Example: stored 2 and current 3 call
		// onUpdate(3, 2, db); equal versions run no callback.
		int oldVersion = sp.getInt(key, -1);
		int newVersion = getCurrentVersion();
		if(newVersion <= 0){
			throw new IllegalStateException("---must greater than 0");
		}
		if (oldVersion == -1) {
			onCreate(mHelper.getWritableDatabase());
		} else if (oldVersion < newVersion) {
			onUpdate(newVersion, oldVersion, mHelper.getWritableDatabase());
		} else if (oldVersion > newVersion) {
			onDowngrade(newVersion, oldVersion, mHelper.getWritableDatabase());
		}

		// Written only after the callback returns, so a throwing migration leaves the old version
		// and runs again on the next open.
		sp.edit().putInt(key, newVersion).apply();
		
		initTable();
		
	}

	private String getDaoKey() {
		// Path, database name and table name together form the key, so tables sharing one file
		// keep separate versions.
		return String.format("file-%s-%s-%s", getPath(), getDbName(), getTableName());
	}

	private ResourceLock mResourceLock = new ResourceLock();
	/**
	 * 
	 * 说明：请求一个资源锁等等
	 */
	protected synchronized boolean requestResourceAndWait(){
		// Loops on wait() until obtain() succeeds, and an interrupt only prints and keeps waiting,
		// so the method always returns true.
		if (mResourceLock.obtain()) {
			return true;
		} else {
			while (!mResourceLock.obtain()) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	}
	
	protected synchronized void finish() {
		// notify() wakes one waiting thread, which then retries obtain().
		mResourceLock.finish();
		notify();
	}

}
