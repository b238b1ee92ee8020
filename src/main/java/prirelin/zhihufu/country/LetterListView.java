/*
 * Stacks three children in a frame: a full-size ListView, a 24 dp index bar on the right, and an
 * 80 dp centred letter bubble. setAdapter gives one adapter to the list and has the bar rebuild
 * its letters from it. The bar then maps each touch height to a letter, asks the adapter for that
 * letter's header row and scrolls the list there. Until setAdapter is called the bar has no
 * letters, so it neither draws nor handles touches.
 */
package prirelin.zhihufu.country;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list with a letter index bar on its right edge. Touching or dragging over a letter jumps the
 * list to adapter.getIndex(letter) and shows the letter large in the middle.
 */
public class LetterListView extends FrameLayout {

    private ListView listView;
    private LetterBar letterBar;
    private TextView tvLetter;
    private LetterBaseAdapter adapter;
    private float density;

    public LetterListView(Context context) {
        this(context, null);
    }

    public LetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;

        listView = new ListView(context);
        listView.setVerticalScrollBarEnabled(false);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        letterBar = new LetterBar(context);
        addView(letterBar, new LayoutParams((int) (24 * density), LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        tvLetter = new TextView(context);
        tvLetter.setGravity(Gravity.CENTER);
        tvLetter.setTextColor(Color.WHITE);
        tvLetter.setTextSize(36);
        tvLetter.setBackgroundColor(Color.parseColor("#990954FF"));
        tvLetter.setVisibility(View.GONE);
        // Added last, so the bubble is drawn above both the list and the bar.
        addView(tvLetter, new LayoutParams((int) (80 * density), (int) (80 * density), Gravity.CENTER));
    }

    public void setAdapter(LetterBaseAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
        // The bar's letter set depends on the adapter's hideLetterNotMatch and getIndex, so it is
        // rebuilt whenever the adapter is replaced.
        letterBar.setLetters();
    }

    /**
     * The index letters, top to bottom: A to Z, then FOOTER. With hideLetterNotMatch only the
     * letters that have a group are shown.
     */
    class LetterBar extends View {

        private ArrayList<Character> letters = new ArrayList<>();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterBar(Context context) {
            super(context);
            paint.setColor(Color.parseColor("#0954FF"));
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        void setLetters() {
            letters.clear();
            // Runs one step past 'Z' so that the last pass adds FOOTER, giving 27 candidate
            // letters.
            for (char c = 'A'; c <= 'Z' + 1; c++) {
                char letter = c > 'Z' ? LetterBaseAdapter.FOOTER : c;
                // A letter stays when the adapter shows the whole alphabet, or when getIndex finds
                // a header for it.
                if (!adapter.hideLetterNotMatch() || adapter.getIndex(letter) != -1) {
                    letters.add(letter);
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (letters.isEmpty()) {
                return;
            }
            // Each letter gets an equal slice of the height, e.g. 27 letters on a 540 px bar give
            // 20 px cells.
            float cell = (float) getHeight() / letters.size();
            for (int i = 0; i < letters.size(); i++) {
                // drawText positions text by its baseline, so half of ascent plus descent is
                // subtracted to centre each glyph in its cell.
                canvas.drawText(String.valueOf(letters.get(i)), getWidth() / 2f,
                        cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (letters.isEmpty()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Maps the touch height to a cell: y = 95 on a 540 px bar with 27 letters
                    // gives 95 / 540 * 27 = 4.75, truncated to 4, the fifth letter.
                    int i = (int) (event.getY() / getHeight() * letters.size());
                    // Clamped because a drag can go above or below the bar, which would give an
                    // index outside the list.
                    char letter = letters.get(Math.max(0, Math.min(letters.size() - 1, i)));
                    tvLetter.setText(String.valueOf(letter));
                    tvLetter.setVisibility(View.VISIBLE);
                    int index = adapter.getIndex(letter);
                    // A letter with no group still shows in the bubble but leaves the list where
                    // it is.
                    if (index != -1) {
                        listView.setSelection(index);
                    }
                    break;
                // Up, cancel and every other action hide the bubble.
                default:
                    tvLetter.setVisibility(View.GONE);
                    break;
            }
            // Returning true claims the gesture, so move events keep arriving while the finger
            // drags.
            return true;
        }
    }
}
