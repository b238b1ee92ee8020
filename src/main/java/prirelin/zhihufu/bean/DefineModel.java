/*
 * Stores DefineModel records in the SQLite table Tab_DefineModelNew, one row per time value,
 * through the database that DatabaseHelper returns. The table has to exist, created from
 * DefineModel_New_SQL, before save, delete or getBeans run. save writes every field plus an
 * UpdateTime the caller passes in. getBeans reads all rows back and puts UpdateTime into the
 * update field, so a saved and reloaded object carries the timestamp it was saved with.
 */
package prirelin.zhihufu.bean;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import prirelin.zhihufu.database.DatabaseHelper;

public class DefineModel implements Serializable {
    private static final long serialVersionUID = 1000016L;
    public static String DefineModel_New_SQL = "CREATE TABLE if not exists Tab_DefineModelNew(time long primary key, Sex int, Age int, SkinType int, selectData text, images text, status int, UpdateTime long)";

    public long time = 0;
    /**
     * Sex性别
     */
    public int Sex = 0;
    /**
     * Age年龄
     */
    public int Age = 0;
    /**
     * Starts at -1, unlike the other int fields, which start at 0.
     */
    public int SkinType = -1;
    public String selectData = "";
    public String images = "";
    public int status = 0;

    /**
     * Filled only by getBeans from the UpdateTime column; save never writes it and takes its
     * timestamp as a parameter instead.
     */
    public long update = 0;

    /**
     * replace into overwrites a row whose time already exists instead of adding a second one, so
     * calling this twice for the same time keeps one row with the latest values.
     */
    public void save(Context context, long UpdateTime) {
        DatabaseHelper.getDatabase(context).execSQL("replace into Tab_DefineModelNew(time, Sex, Age, SkinType, selectData, images, status, UpdateTime) values (?,?,?,?,?,?,?,?)", new Object[]{time, Sex, Age, SkinType, selectData, images, status, UpdateTime});
    }

    public static void delete(Context context, long time) {
        DatabaseHelper.getDatabase(context).execSQL("delete from Tab_DefineModelNew where time = ?", new String[]{"" + time});
    }

    /**
     * 查询所有记录
     */
    public static ArrayList<DefineModel> getBeans(Context context) {
        ArrayList<DefineModel> defineModels = new ArrayList<>();
        // Sorting by time descending puts the newest record first; the column order here fixes the
        // indexes 0 to 7 read below.
        Cursor cursor = DatabaseHelper.getDatabase(context).rawQuery("select time, Sex, Age, SkinType, selectData, images, status, UpdateTime from Tab_DefineModelNew order by time desc", null);
        while (cursor.moveToNext()) {
            DefineModel defineModel = new DefineModel();
            defineModel.time = cursor.getLong(0);
            defineModel.Sex = cursor.getInt(1);
            defineModel.Age = cursor.getInt(2);
            defineModel.SkinType = cursor.getInt(3);
            defineModel.selectData = cursor.getString(4);
            defineModel.images = cursor.getString(5);
            defineModel.status = cursor.getInt(6);
            defineModel.update = cursor.getLong(7);
            defineModels.add(defineModel);
        }
        cursor.close();
        return defineModels;
    }
}
