/*
 * Loading dialog with a text label and an animated image. The constructors inflate the layout,
 * make the dialog cancelable and turn off background dimming; the text can be set then or later.
 * show() starts the animation loaded from the xf_progressdialog resource after the window appears,
 * and dismiss() clears it and drops any exception.
 */
package prirelin.zhihufu.http;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import prirelin.zhihufu.R;

public class XFProgressDialog extends Dialog {
	private TextView mTextView;
	private ImageView mImageView;

	public XFProgressDialog(Context context) {
		super(context, R.style.myprogressdialog);
		setCancelable(true);
		setContentView(R.layout.widget_xf_progressdialog);
		mTextView = (TextView) findViewById(R.id.tv_w_xf_progressdialog);
		mImageView = (ImageView) findViewById(R.id.iv_w_xf_progressdialog);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog at full brightness. The
		// attributes are then written back to the window.
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogWindow.setAttributes(lp);
	}

	public XFProgressDialog(Context context, int resid) {
		this(context);
		mTextView.setText(resid);
	}

	public XFProgressDialog(Context context, CharSequence text) {
		this(context);
		mTextView.setText(text);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}

	@Override
	public final void dismiss() {
		// Exceptions from super.dismiss() or from clearing the animation are caught and dropped,
		// so callers can dismiss without guarding. If super.dismiss() throws, the animation is not
		// cleared.
		try {
			super.dismiss();
			mImageView.clearAnimation();
		} catch (IllegalArgumentException e) {

		} catch (RuntimeException e) {

		} catch (Exception e) {

		}
	}

	@Override
	public final void show() {
		// The animation is reloaded and restarted on each show, so showing the dialog again
		// restarts it from the beginning.
		super.show();
		Animation loadAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.xf_progressdialog);
		mImageView.startAnimation(loadAnimation);
	}
}
