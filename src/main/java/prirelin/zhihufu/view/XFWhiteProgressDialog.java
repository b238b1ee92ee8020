package prirelin.zhihufu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.StringUtils;

/**
 * White progress card: a spinner, a message and an optional cancel button. The cancel button
 * stays hidden until setCancel gives it a click listener.
 */
public class XFWhiteProgressDialog extends Dialog {

    private TextView tvText, tvCancel;

    public XFWhiteProgressDialog(Context context) {
        super(context, R.style.myprogressdialog);
        setCancelable(true);
        setContentView(R.layout.widget_xf_white_progressdialog);
        tvText = (TextView) findViewById(R.id.tv_w_xf_white_progressdialog);
        tvCancel = (TextView) findViewById(R.id.tv_w_xf_white_progressdialog_cancel);
        tvCancel.setVisibility(View.GONE);
    }

    public XFWhiteProgressDialog(Context context, int resid) {
        this(context);
        tvText.setText(resid);
    }

    public void setText(String text) {
        tvText.setText(text);
    }

    /**
     * Shows the cancel button. Text that StringNotNull rejects (callers pass null) keeps the
     * button's layout text. The listener decides itself whether the dialog is dismissed.
     */
    public void setCancel(String text, View.OnClickListener onClickListener) {
        if (StringUtils.StringNotNull(text))
            tvCancel.setText(text);
        tvCancel.setOnClickListener(onClickListener);
        tvCancel.setVisibility(View.VISIBLE);
    }
}
