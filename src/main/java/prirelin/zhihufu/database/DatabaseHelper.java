/*
 * Keeps one shared writable SQLite database for the process, in a file named from the sale user id
 * followed by "history.db". onCreate creates the UserList and DefineModel tables from their SQL
 * constants, and onUpgrade re-runs the same two statements. closeDatabase clears the cached handle
 * so that the next getDatabase opens a new file for the current user.
 */
package prirelin.zhihufu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import prirelin.zhihufu.bean.DefineModel;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.SaleUserIDTooth;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static SQLiteDatabase db = null;
    private static final int VERSION = 3;

    private DatabaseHelper(Context context) {
        super(context, getDataName(context), null, VERSION);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        // The first call builds the helper and opens the database. Later calls return the cached
        // handle and ignore the Context they are given.
        if (db == null) {
            db = new DatabaseHelper(context).getWritableDatabase();
        }
        return db;
    }

    private static String getDataName(Context context) {
        return SaleUserIDTooth.getSaleUserId(context) + "history.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(UserList.UserList_SQL);
        db.execSQL(DefineModel.DefineModel_New_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each statement has its own try, so if one fails for any reason the other still runs;
        // such failures are dropped without notice.
        try {
            db.execSQL(UserList.UserList_SQL);
        } catch (Exception e) {

        }
        try {
            db.execSQL(DefineModel.DefineModel_New_SQL);
        } catch (Exception e) {

        }
    }

    /**
     * Closes the open database and drops it; the next getDatabase opens a fresh helper, named from
     * the current user id.
     */
    public static void closeDatabase() {
        if (db != null) {
            db.close();
        }
        db = null;
    }
}
