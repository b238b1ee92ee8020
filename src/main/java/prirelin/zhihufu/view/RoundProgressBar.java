package prirelin.zhihufu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a grey ring with a blue arc that grows clockwise from the top, 0 to 100.
 * The percentage text is a separate TextView in the layouts.
 */
public class RoundProgressBar extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();
    private float ringWidth;
    private int progress = 0;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        ringWidth = 4 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Values outside 0..100 are clamped. Safe from any thread (the updaters call it from their
     * transfer threads).
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringWidth / 2;
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.parseColor("#0954FF"));
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
