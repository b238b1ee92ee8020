/*
 * Shows or hides the soft keyboard for one EditText through the system InputMethodManager.
 */
package prirelin.zhihufu.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘开关
 */
public class KeyBoardUtils {

    private KeyBoardUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void openKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput only acts on a focused view, and SHOW_IMPLICIT marks the request as not
        // explicitly made by the user, so the system may ignore it.
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void closeKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the field's window token, so any keyboard open for that window
        // closes; flag 0 sets no conditions.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }
}
