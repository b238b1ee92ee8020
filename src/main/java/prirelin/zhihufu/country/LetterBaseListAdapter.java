package prirelin.zhihufu.country;

import android.view.View;
import android.view.ViewGroup;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * List-backed letter adapter. setContainerList groups the items by the first letter of
 * getItemString (a Han character by its pinyin; A-Z, anything else goes to FOOTER at the end) and
 * puts a create(letter) header before each group. Rows are headers or items, told apart by isLetter.
 */
public abstract class LetterBaseListAdapter<T> extends LetterBaseAdapter {

    /**
     * Headers and items in display order.
     */
    protected List<T> list = new ArrayList<>();

    /**
     * Position of each letter's header in list.
     */
    private HashMap<Character, Integer> letterIndex = new HashMap<>();

    public abstract String getItemString(T t);

    public abstract T create(char letter);

    public abstract boolean isLetter(T t);

    public abstract View getLetterView(int position, View convertView, ViewGroup parent);

    public abstract View getContainerView(int position, View convertView, ViewGroup parent);

    public void setContainerList(ArrayList<T> containerList) {
        ArrayList<T> sorted = new ArrayList<>(containerList);
        // The sort is stable: inside a letter the items keep the order they were given in.
        Collections.sort(sorted, new Comparator<T>() {
            @Override
            public int compare(T t1, T t2) {
                return rank(letterOf(t1)) - rank(letterOf(t2));
            }
        });
        list.clear();
        letterIndex.clear();
        for (T t : sorted) {
            char letter = letterOf(t);
            if (!letterIndex.containsKey(letter)) {
                letterIndex.put(letter, list.size());
                list.add(create(letter));
            }
            list.add(t);
        }
        notifyDataSetChanged();
    }

    private char letterOf(T t) {
        String s = getItemString(t);
        char c = s.length() == 0 ? FOOTER : Character.toUpperCase(s.charAt(0));
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyin != null)
            c = Character.toUpperCase(pinyin[0].charAt(0));
        return c >= 'A' && c <= 'Z' ? c : FOOTER;
    }

    private static int rank(char letter) {
        return letter == FOOTER ? 'Z' + 1 : letter;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Headers and items use different row layouts, so each keeps its own recycled views.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isLetter(list.get(position)) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isLetter(list.get(position))) {
            return getLetterView(position, convertView, parent);
        }
        return getContainerView(position, convertView, parent);
    }

    /**
     * The index bar shows the whole alphabet; letters without a group do not move the list.
     */
    @Override
    public boolean hideLetterNotMatch() {
        return false;
    }

    /**
     * Position of the letter's header, or -1 when no item starts with it.
     */
    @Override
    public int getIndex(char letter) {
        Integer index = letterIndex.get(letter);
        return index == null ? -1 : index;
    }
}
