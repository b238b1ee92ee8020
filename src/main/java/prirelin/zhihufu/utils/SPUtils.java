/*
 * Stores and reads single values in one private SharedPreferences file. put chooses the typed
 * setter from the runtime class of the value, and get chooses the getter from the class of the
 * default. Types not handled, such as Double, are stored as strings.
 */
package prirelin.zhihufu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 封装,所有数据存在同一个文件里。
 * get 按默认值的类型读取,调用方把结果强转成同一类型。
 */
public class SPUtils {
    public static final String FILE_NAME = "zhihufu_data";

    private SPUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    private static SharedPreferences sp(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存数据, 按 value 的类型写入; null 删除该 key
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            // Strings and all unhandled types go through toString, so a Double stored here has to
            // be read back with a String default.
            editor.putString(key, object == null ? null : object.toString());
        }
        // 同步写入: 有的调用之后紧接着 System.exit
        editor.commit();
    }

    /**
     * 读取数据, 类型由 defaultObject 决定
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = sp(context);
        if (defaultObject instanceof Integer) {
            // SharedPreferences throws ClassCastException when the stored type differs, e.g. get
            // with a default of 0 after storing true.
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // A null default reads the key as a String and returns null when it is missing; a default
        // of any other unhandled type fails this cast.
        return sp.getString(key, (String) defaultObject);
    }
}
