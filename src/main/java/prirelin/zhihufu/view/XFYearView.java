package prirelin.zhihufu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 年份滚轮: a vertical wheel that shows offset rows above and below the selected row. After a
 * drag or fling it snaps to the nearest row and reports it through onSelected; onScroll reports
 * that the wheel is moving.
 */
public class XFYearView extends ScrollView {

    /**
     * Listener with empty defaults, so callers override only what they need.
     */
    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }

        public void onScroll(boolean isScroll) {
        }
    }

    private LinearLayout views;
    private List<String> items = new ArrayList<>();
    private int offset = 1;
    private int itemHeight;
    private int selectedIndex = 0;
    private boolean isTouching = false;
    private boolean isScrolling = false;
    private boolean isPendingScroll = false;
    private OnWheelViewListener onWheelViewListener;
    private Paint linePaint = new Paint();

    public XFYearView(Context context) {
        this(context, null);
    }

    public XFYearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
        linePaint.setColor(Color.parseColor("#0954FF"));
        linePaint.setStrokeWidth(density);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Builds one row per item, with offset empty rows before and after so the first and the last
     * item can reach the middle.
     */
    public void setItems(List<String> list) {
        items = list;
        views.removeAllViews();
        for (int i = 0; i < offset; i++) {
            views.addView(createView(""));
        }
        for (String item : list) {
            views.addView(createView(item));
        }
        for (int i = 0; i < offset; i++) {
            views.addView(createView(""));
        }
        refreshItemView();
        requestLayout();
    }

    private TextView createView(String item) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(item);
        return tv;
    }

    /**
     * Selects the item at position. The wheel scrolls to it at the next layout, because before
     * layout ScrollView clamps every scroll to 0.
     */
    public void setSeletion(int position) {
        selectedIndex = Math.max(0, Math.min(items.size() - 1, position));
        refreshItemView();
        isPendingScroll = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (isPendingScroll) {
            isPendingScroll = false;
            scrollTo(0, selectedIndex * itemHeight);
        }
    }

    /**
     * Index into the items list of the row in the middle.
     */
    public int getSeletedIndex() {
        return selectedIndex;
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Exactly 2 * offset + 1 rows are visible.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                startSettle();
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (itemHeight == 0 || items.isEmpty()) {
            return;
        }
        selectedIndex = Math.max(0, Math.min(items.size() - 1, Math.round((float) t / itemHeight)));
        refreshItemView();
        if (!isScrolling) {
            isScrolling = true;
            if (onWheelViewListener != null) {
                onWheelViewListener.onScroll(true);
            }
        }
        // A fling or a programmatic scroll keeps changing scrollY without a touch: the wheel
        // settles 50 ms after the last change.
        if (!isTouching) {
            startSettle();
        }
    }

    private void startSettle() {
        removeCallbacks(settle);
        postDelayed(settle, 50);
    }

    /**
     * Snaps to the middle row; once scrollY sits exactly on a row the selection is reported.
     */
    private Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (isTouching) {
                return;
            }
            int target = selectedIndex * itemHeight;
            if (getScrollY() != target) {
                smoothScrollTo(0, target);
                return;
            }
            if (isScrolling) {
                isScrolling = false;
                if (onWheelViewListener != null && !items.isEmpty()) {
                    onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
                }
            }
        }
    };

    /**
     * The middle row is dark, the others grey.
     */
    private void refreshItemView() {
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(
                    i - offset == selectedIndex ? Color.parseColor("#063362") : Color.parseColor("#BBBBBB"));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Two lines frame the middle row; they stay in place while the rows scroll.
        float top = getScrollY() + itemHeight * offset;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }
}
