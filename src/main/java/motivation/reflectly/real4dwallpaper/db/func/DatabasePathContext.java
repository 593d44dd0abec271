/*
 * Context wrapper around the application that puts database files under a given root directory and
 * creates that directory when needed. When the root is empty, every method defers to the default
 * database location.
 */
package motivation.reflectly.real4dwallpaper.db.func;

import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;

public class DatabasePathContext extends ContextWrapper {

	private String mFilePath;

	public DatabasePathContext(String rootPath) {
		super(Real4dApplication.current());

		mFilePath = rootPath;
	}

	@Override
	public File getDatabasePath(String name) {

		if (!TextUtils.isEmpty(mFilePath)) {
			File baseDir = new File(mFilePath);
			if (!baseDir.exists()) {
				baseDir.mkdirs();
			}
			// Example: root "/x/db" and name "a.db" give "/x/db/a.db".
			return new File(mFilePath + "/" + name);
		} else {
			return super.getDatabasePath(name);
		}
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		if (!TextUtils.isEmpty(mFilePath)) {
			// With a custom root, the file is opened directly by SQLiteDatabase at the path
			// resolved above.
			return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
		} else {
			return super.openOrCreateDatabase(name, mode, factory);
		}
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		if (!TextUtils.isEmpty(mFilePath)) {
			return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
		} else {
			return super.openOrCreateDatabase(name, mode, factory, errorHandler);
		}
	}
}
