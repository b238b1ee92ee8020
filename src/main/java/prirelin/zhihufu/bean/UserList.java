/*
 * Serializable user record that also stores itself in the SQLite table Tab_UserList, one row per
 * UserCode. save inserts or replaces the row with an UpdateTime the caller passes in, and delete
 * removes a row by code. getBeans returns at most ten users, most recently saved first.
 * Checkintime has no column, and Mobile is written but not read back, so both stay null on loaded
 * beans.
 */
package prirelin.zhihufu.bean;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import prirelin.zhihufu.database.DatabaseHelper;

public class UserList implements Serializable {
    private static final long serialVersionUID = 1000006L;
    public static String UserList_SQL = "CREATE TABLE if not exists Tab_UserList(UserCode text primary key, Name text, Sex int, Age int, Remark text, Mobile text, UpdateTime long)";
    public String UserCode;
    public String Name;
    public int Sex;
    public int Age;
    public String Remark;

    public String Mobile;
    public String Checkintime;

    /**
     * A matching UserCode replaces the whole row, so any field that is null here is stored as
     * null.
     */
    public void save(Context context, long UpdateTime) {
        DatabaseHelper.getDatabase(context).execSQL(
                "replace into Tab_UserList(UserCode, Name, Sex, Age, Remark, Mobile, UpdateTime) values (?,?,?,?,?,?,?)",
                new Object[]{UserCode, Name, Sex, Age, Remark,Mobile, UpdateTime});
    }

    public static void delete(Context context, String UserCode) {
        DatabaseHelper.getDatabase(context).execSQL("delete from Tab_UserList where UserCode = ?", new String[]{UserCode});
    }

    public static ArrayList<UserList> getBeans(Context context) {
        ArrayList<UserList> userLists = new ArrayList<>();
        // limit 0,10 means offset 0 and count 10, so with 15 stored users only the 10 with the
        // highest UpdateTime come back.
        Cursor cursor = DatabaseHelper.getDatabase(context).rawQuery("select UserCode, Name, Sex, Age, Remark from Tab_UserList order by UpdateTime desc limit 0,10", null);
        while (cursor.moveToNext()) {
            UserList bean = new UserList();
            bean.UserCode = cursor.getString(0);
            bean.Name = cursor.getString(1);
            bean.Sex = cursor.getInt(2);
            bean.Age = cursor.getInt(3);
            bean.Remark = cursor.getString(4);
            userLists.add(bean);
        }
        cursor.close();
        return userLists;
    }
}
