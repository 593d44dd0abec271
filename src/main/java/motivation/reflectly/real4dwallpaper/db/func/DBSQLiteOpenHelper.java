package motivation.reflectly.real4dwallpaper.db.func;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database file name under path. The Context handed to SQLiteOpenHelper is a
 * DatabasePathContext, which resolves the file to path/name (or to the app's default database
 * folder when path is empty) and creates the folder if needed.
 */
public class DBSQLiteOpenHelper extends SQLiteOpenHelper {

    public DBSQLiteOpenHelper(String name, String path, SQLiteDatabase.CursorFactory factory, int version) {
        super(new DatabasePathContext(path), name, factory, version);
    }

    /**
     * Nothing to do here: BaseDao.open() decides create, upgrade and downgrade itself from the
     * version it stores in shared preferences.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
