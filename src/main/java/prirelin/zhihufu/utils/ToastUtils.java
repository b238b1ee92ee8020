/*
 * Shows a centred short toast, either plain text at a fixed size or a custom layout with text and
 * an image. One shared static toast is cancelled before the next is shown, so messages replace
 * each other rather than queue.
 */
package prirelin.zhihufu.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import prirelin.zhihufu.R;

public class ToastUtils {

    private static Toast mToast = null;

    /**
     * 在屏幕中央显示toast
     *
     * @param text 内容
     */
    public static void showToast(Context context, String text) {
        showToast(context, text, 0);
    }

    /**
     * 在屏幕中央显示toast，图片不为0时带图片
     *
     * @param text    内容
     * @param imageId 图片
     */
    public static void showToast(Context context, String text, int imageId) {
        if (mToast != null) {
            mToast.cancel();
        }

        // imageId 0 selects the text-only path; a failing image load is ignored and the toast
        // shows without the image.
        if (imageId != 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.widget_toast, null);
            TextView mTextView = (TextView) view.findViewById(R.id.tv_toast);
            ImageView mImageView = (ImageView) view.findViewById(R.id.iv_tost);
            mTextView.setText(text);
            try {
                mImageView.setImageResource(imageId);
            } catch (OutOfMemoryError ex) {

            } catch (Exception ex) {

            }

            mToast = new Toast(context);
            mToast.setView(view);
        } else {
            SpannableString spannableString = new SpannableString(text);
            // Size 16 is in dp; text must be non-null, since its length sets the span.
            spannableString.setSpan(new AbsoluteSizeSpan(16, true), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 此处设置字体大小

            mToast = Toast.makeText(context, spannableString, Toast.LENGTH_SHORT);
        }
        // Gravity and duration are set on both kinds of toast.
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }
}
