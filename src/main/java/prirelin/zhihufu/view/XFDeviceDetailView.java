/*
 * A battery widget with three progress bars: normal, low and charging. setTypeAndElectricity
 * updates the percentage text and the bar levels on every call, but swaps the visible views only
 * when the type changes. The charging type runs an endless ValueAnimator that blinks the charge
 * icon. The shared valueAnimator field is cancelled on any type change and when the view is
 * detached.
 */
package prirelin.zhihufu.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import prirelin.zhihufu.R;

public class XFDeviceDetailView extends FrameLayout {


    private ProgressBar pbNormal;
    private TextView tvElectricity;
    private ProgressBar pbLow;
    private ProgressBar pbRecharging;
    private ImageView ivRecharing;

    public XFDeviceDetailView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public XFDeviceDetailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XFDeviceDetailView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout into this FrameLayout and caches its child views.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_device_detail_buttery, this,
                true);
        pbNormal = (ProgressBar) findViewById(R.id.pb_w_ddb_normal);
        pbLow = (ProgressBar) findViewById(R.id.pb_w_ddb_low);
        pbRecharging = (ProgressBar) findViewById(R.id.pb_w_ddb_recharging);
        tvElectricity = (TextView) findViewById(R.id.tv_w_ddb);
        ivRecharing = (ImageView) findViewById(R.id.iv_w_ddb);

    }

    /**
     * -1 matches no case, so the first call always sets up the views.
     */
    int type = -1;

    /**
     * @param type       0：普通电池 1：低电量 2：充电中
     * @param Electricity 当前电量 ， 0-100
     */
    public void setTypeAndElectricity(int type, int Electricity) {
        // The text and both level bars follow Electricity on every call, whichever bar is visible;
        // e.g. 37 gives "37%" and a progress of 37 on each bar.
        tvElectricity.setText(Electricity + "%");
        pbNormal.setProgress(Electricity);
        pbLow.setProgress(Electricity);
        // The charging bar is always drawn full, not at the battery level.
        pbRecharging.setProgress(100);
        // The visibility work and the animator restart run only on a type change, so repeated
        // calls with type 2 do not restart the blink.
        if (this.type != type) {
            this.type = type;
            // Everything is hidden first; a type outside 0 to 2 leaves the widget empty.
            pbNormal.setVisibility(View.GONE);
            pbLow.setVisibility(View.GONE);
            pbRecharging.setVisibility(View.GONE);
            tvElectricity.setVisibility(View.GONE);
            ivRecharing.setVisibility(View.GONE);

            switch (type) {
                case 0:
                    // Stops the blink when the widget leaves the charging type.
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                    }
                    pbNormal.setVisibility(View.VISIBLE);
                    tvElectricity.setVisibility(View.VISIBLE);
                    tvElectricity.setTextColor(getContext().getResources().getColor(R.color.c_063362));
                    break;
                case 1:
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                    }
                    pbLow.setVisibility(View.VISIBLE);
                    tvElectricity.setVisibility(View.VISIBLE);
                    // The low type uses a different text colour resource from type 0.
                    tvElectricity.setTextColor(getContext().getResources().getColor(R.color.c_e74f4f));
                    break;
                case 2:

                    // The old animator is cancelled so that only one animator updates the icon.
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                    }

                    ValueAnimator.AnimatorUpdateListener animationUpdateListener =
                            new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (float) animation.getAnimatedValue();
                                    // Alpha follows |1 - 2v|: v 0 gives 1, 0.25 gives 0.5, 0.5
                                    // gives 0 and 1 gives 1 again, so the icon fades out and then
                                    // back in.
                                    ivRecharing.setAlpha(Math.abs(1 - value * 2));
                                }
                            };

                    valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                    // One fade-out and fade-in takes 2500 ms and repeats until the type changes or
                    // the view is detached.
                    valueAnimator.setDuration(2500);
                    valueAnimator.setInterpolator(new LinearInterpolator());
                    valueAnimator.addUpdateListener(animationUpdateListener);
                    valueAnimator.setRepeatMode(ValueAnimator.RESTART);
                    valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    valueAnimator.start();

                    // The charging type shows the full bar and the icon, but not the percentage
                    // text.
                    pbRecharging.setVisibility(View.VISIBLE);
                    ivRecharing.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Null until the first charging type; kept so that later type changes and onDetachedFromWindow
     * can cancel it.
     */
    ValueAnimator valueAnimator;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The blink repeats without end, so it stops when the view leaves its window.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
    }
}
