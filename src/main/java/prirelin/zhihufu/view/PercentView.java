/*
 * Draws a horizontal bar covering currentPercent of the view's width, with a slanted right end,
 * and centres the percentage text in the view. Colours and text size come from resource defaults,
 * overridden by XML attributes, and the constructor builds the paints from them. onSizeChanged
 * records the size that drawArea uses, and setCurrentPercent and setForeColor change state and
 * call invalidate to redraw.
 */
package prirelin.zhihufu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.ScreenUtils;

/**
 * 百分比view
 * 按百分比填充宽度，填充区右侧为斜边，百分比文字显示在中间
 */

public class PercentView extends View {
    private int thisWidth;
    private int thisHeight;

    private int foreColor;
    private int textColor;
    private float textSize;

    private Path mPath;
    private Paint mPaint;
    private TextPaint mTextPaint;

    private int currentPercent;

    /**
     * Extra width, 15dp, that the top edge of the fill reaches beyond the bottom edge.
     */
    private int slantWidth;

    public PercentView(Context context) {
        this(context,null);
    }

    public PercentView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PercentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        foreColor = context.getResources().getColor(R.color.c_007dff);
        textColor = context.getResources().getColor(R.color.c_004288);
        textSize = context.getResources().getDimension(R.dimen.d_15);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PercentView, defStyleAttr, 0);

        // index 0: fill color, index 1: text color, index 2: text size
        foreColor = typedArray.getColor(R.styleable.PercentView_pvForeColor, foreColor);
        textColor = typedArray.getColor(R.styleable.PercentView_pvTextColor, textColor);
        textSize = typedArray.getDimension(R.styleable.PercentView_pvTextSize, textSize);
        typedArray.recycle();

        slantWidth = ScreenUtils.dip2px(context, 15);

        // The paints read foreColor, textColor and textSize, so they are built only after the
        // attributes are read.
        mPaint = getPaint();
        mTextPaint = getMyTextPaint();
        mPath = new Path();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        thisWidth = w;
        thisHeight = h;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawArea(canvas);

    }

    private void drawArea(Canvas canvas) {

        // Values outside 0–100 draw nothing at all, neither bar nor text.
        if(currentPercent>=0 && currentPercent<=100){
            // For example, a 400px width at 25% gives a 100px bottom edge.
            int currentWidth = (int) (thisWidth * (currentPercent / 100f));

            mPath.reset();

            // The outline runs from top-left to bottom-left, then to the bottom edge at
            // currentWidth, then to the top edge.
            mPath.moveTo(0,0);

            mPath.lineTo(0,thisHeight);

            mPath.lineTo(currentWidth,thisHeight);

            // Above 0, the top edge reaches slantWidth further than the bottom edge, which forms
            // the slanted right side. At 0 the slant is skipped so nothing is filled.
            if(currentPercent==0) {
                // At 0 this point meets the left edge, so the shape has no area and nothing is
                // filled.
                mPath.lineTo(currentWidth , 0);
            }else {
                mPath.lineTo(slantWidth + currentWidth, 0);
            }
            mPath.close();

            canvas.drawPath(mPath,mPaint);

            Rect rect = new Rect();
            String text = currentPercent+"%";
            // Only the first character is measured, and only its height is used. The baseline
            // (height + textHeight) / 2 centres the text vertically, so a 60px view with 20px text
            // gives 40.
            mTextPaint.getTextBounds(text,0,1,rect);

            // The text paint is centre-aligned, so half the width puts the text in the middle.
            canvas.drawText(text,
                    thisWidth / 2,
                    (thisHeight + rect.height()) / 2, mTextPaint);

        }
    }


    private Paint getPaint(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(foreColor);
        return paint;
    }

    public void setCurrentPercent(int percent) {
        // There is no range check here; values outside 0–100 simply draw nothing.
        this.currentPercent = percent;
        invalidate();
    }

    public void setForeColor(int color) {
        this.foreColor = color;
        // The paint is updated as well, because drawing reads the paint and not the field.
        mPaint.setColor(color);
        invalidate();
    }


    /**
     * Colour and size are fixed at construction; no setter changes this paint afterwards.
     */
    private TextPaint getMyTextPaint() {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        return textPaint;
    }
}
