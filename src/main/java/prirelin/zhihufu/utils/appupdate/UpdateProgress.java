/*
 * Draws a horizontal progress bar from two inflated views: a track whose width is set directly and
 * a fill whose width is a share of it. setPercentage applies the track width at once and posts the
 * fill update to the view's message queue, so the fill is sized on a later pass.
 */
package prirelin.zhihufu.utils.appupdate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import prirelin.zhihufu.R;

public class UpdateProgress extends FrameLayout{

    private View vBg,vP;
    Context context;
	public UpdateProgress(Context context) {
		super(context);
		init(context);
	}

	public UpdateProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UpdateProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	void init(Context context) {
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.widget_update_progress, this, true);
		vBg = findViewById(R.id.v_update_bg);
		vP = findViewById(R.id.v_update_p);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vP
				.getLayoutParams();
		// The fill starts empty until setPercentage is called.
		params.width = 0;
		vP.setLayoutParams(params);
	}

	public void setPercentage(final int width, final float percentage) {

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vBg
				.getLayoutParams();
		params.width = width;
		vBg.setLayoutParams(params);
		vBg.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vP
						.getLayoutParams();
				// Values above 0 but below 5% are raised to 5% so the fill stays visible; for
				// example, with width 1000, 0.02 gives 50, 0.37 gives 370, and 1.2 is capped at
				// 1000.
				if (percentage <= 0) {
					params.width = 0;
				} else if (percentage < 0.05f) {
					params.width = (int)(width * 0.05f);
				} else if (percentage >= 1) {
					params.width =  width;
				} else {
					params.width = (int)(width * percentage);
				}
				vP.setLayoutParams(params);
			}
		});
	}


}
