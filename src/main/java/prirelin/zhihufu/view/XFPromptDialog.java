/*
 * A prompt dialog with a title, scrollable content, and either one button or OK and Cancel
 * buttons. In the full constructor the OK paths set isClick before dismissing. The dismiss
 * listener then calls the cancel callback only when isClick is false. So the back key, a touch
 * outside, a background tap and Cancel all count as cancel, while an OK button runs the OK
 * callback instead.
 */
package prirelin.zhihufu.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.StringUtils;

public class XFPromptDialog extends Dialog {

    private TextView tvTitle, tvContent, tvOne, tvOk, tvCancle;

    /**
     * Base setup: a full-width window, the title hidden, and content that scrolls for long text;
     * no button actions are wired yet.
     */
    public XFPromptDialog(Context context) {
        super(context, R.style.myprogressdialog);
        setCancelable(true);
        // A touch outside closes the dialog, which counts as cancel in the full constructor.
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.widget_prompt_dialog);
        tvTitle = (TextView) findViewById(R.id.tv_pd_title);
        tvContent = (TextView) findViewById(R.id.tv_pd_content);
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvOne = (TextView) findViewById(R.id.tv_pd_one);
        tvOk = (TextView) findViewById(R.id.tv_pd_ok);
        tvCancle = (TextView) findViewById(R.id.tv_pd_cancle);
        llBackground = (LinearLayout) findViewById(R.id.ll_pd);
        tvTitle.setVisibility(View.GONE);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    public XFPromptDialog(Context context, String title, String Content,
                          String ok, String cancle, final View.OnClickListener clickListenerOk,
                          final View.OnClickListener clickListenerCancle, final boolean isOne) {
        this(context);
        isClick = false;
        // A background tap dismisses without setting isClick, so it acts like Cancel.
        llBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The title and the content each show only when StringNotNull passes for them; otherwise
        // they stay hidden.
        if (StringUtils.StringNotNull(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (StringUtils.StringNotNull(Content)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(Content);
        } else {
            tvContent.setVisibility(View.GONE);
        }
        if (isOne) {
            tvOne.setVisibility(View.VISIBLE);
            // A label is replaced only when one is given; otherwise the layout's own text remains.
            if (StringUtils.StringNotNull(ok))
                tvOne.setText(ok);
            tvOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss so the dismiss listener skips the cancel callback; the OK
                    // callback runs after the dialog has closed.
                    isClick = true;
                    dismiss();
                    if (clickListenerOk != null) {
                        clickListenerOk.onClick(v);
                    }
                }
            });
        } else {
            tvOne.setVisibility(View.GONE);
            if (StringUtils.StringNotNull(ok))
                tvOk.setText(ok);
            if (StringUtils.StringNotNull(cancle))
                tvCancle.setText(cancle);
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isClick = true;
                    dismiss();
                    if (clickListenerOk != null) {
                        clickListenerOk.onClick(v);
                    }
                }
            });
            tvCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses; the dismiss listener then calls clickListenerCancle
                    // with tvCancle as the view.
                    dismiss();
                }
            });
        }
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, so the cancel callback fires at most once for each
                // dialog.
                if (clickListenerCancle != null && !isClick) {
                    clickListenerCancle.onClick(tvCancle);
                }
            }
        });
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }

    @Override
    public final void show() {
        super.show();
    }

    LinearLayout llBackground;
    /**
     * Set by the OK buttons, and by XFPrompt to keep a replaced prompt from calling its cancel
     * callback.
     */
    boolean isClick = false;
}
