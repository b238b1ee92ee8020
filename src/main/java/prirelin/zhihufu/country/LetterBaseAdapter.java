/*
 * Abstract adapter base for letter-indexed lists: subclasses decide whether non-matching letters
 * are hidden and map a letter to an int index.
 */
package prirelin.zhihufu.country;

import android.widget.BaseAdapter;

public abstract class LetterBaseAdapter extends BaseAdapter {
    /**
     * 分类专用字符和分隔符
     */
    protected final static char HEADER = '+',FOOTER = '#';

    public abstract boolean hideLetterNotMatch();

    public abstract int getIndex(char letter);
}
