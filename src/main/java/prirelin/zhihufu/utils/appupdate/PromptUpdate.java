/*
 * Shows a full-width, non-cancellable update prompt with version text, release notes, a confirm
 * action, an optional dismiss action and a progress bar that starts hidden. The caller wires the
 * actions through setOnClickListener and then calls show(), which suppresses the app's
 * notifications. UpdateChecker later drives the bar through setESProgress and setESState. The type
 * field is shared by those calls and the dismiss handler, which refuses to close the dialog while
 * type is 1.
 */
package prirelin.zhihufu.utils.appupdate;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.NotificationUtils;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.ToastUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;

public class PromptUpdate extends Dialog {

    TextView tvVersion, tvContent, tvOk;
    ImageView iv;
    UpdateProgress esUp;
    private TextView tvGone;
    View.OnClickListener listener;
    //0 初始化状态   1 正在更新  2 下载失败
    int type = 0;

    private Context context;

    public PromptUpdate(Context context) {
        super(context, R.style.myprogressdialog);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.widget_prompt_update);
        this.context = context;
        iv = findViewById(R.id.iv_update);
        tvVersion = findViewById(R.id.tv_update_version);
        tvContent = findViewById(R.id.tv_update_content);
        tvOk = findViewById(R.id.tv_update);
        tvGone = findViewById(R.id.tv_update_delete);
        esUp = findViewById(R.id.eup_update);
        esUp.setVisibility(View.GONE);
        // The bar track is sized to the screen width minus 60dp with an empty fill; setESProgress
        // reuses the same width, so the track keeps its size.
        esUp.setPercentage(ScreenUtils.getWidth(context) - ScreenUtils.dip2px(context, 60), 0);
        GlideUtils.loadReSource(context, iv, R.mipmap.update_app);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
        // The height leaves the status bar plus 40dp free; for example, a 1920px screen with a
        // 60px status bar and 40dp = 120px gives 1740px.
        lp.height = ScreenUtils.getHeight(context)
                - ScreenUtils.getStatusHeight(context)
                - ScreenUtils.dip2px(context, 40);
        dialogWindow.setAttributes(lp);
    }

    public void setOnClickListener(
            View.OnClickListener listener,
            String versionName, String content,
            final View.OnClickListener listenerCancle
    ) {
        this.listener = listener;
        // A null cancel listener hides the dismiss view, which leaves the confirm action as the
        // dialog's only control, since back and outside taps are disabled above.
        if (listenerCancle == null) {
            tvGone.setVisibility(View.GONE);
        } else {
            tvGone.setVisibility(View.VISIBLE);
            tvGone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a download runs (type 1), a dismiss tap only shows a toast, so the
                    // prompt stays open until setESState moves type to 0 or 2.
                    if (type == 1) {
                        ToastUtils.showToast(context, context.getString(R.string.更新版本中请耐心等待));
                        return;
                    }
                    listenerCancle.onClick(v);
                    dismiss();
                    // Re-enables the notifications that show() suppressed.
                    NotificationUtils.isNoShow = false;
                }
            });
        }
        tvVersion.setText(versionName);
        tvContent.setText(content);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setESProgress(int progress) {
        type = 1;
        esUp.setVisibility(View.VISIBLE);
        // progress is a 0–100 percentage turned into a fraction; for example, 37 becomes 0.37 of
        // the track width.
        esUp.setPercentage(ScreenUtils.getWidth(context) - ScreenUtils.dip2px(context, 60), progress / 100.0f);
    }

    public void setESState(int type) {
        this.type = type;
        // States 0 and 2 both hide the bar; any value other than 0, 1 or 2 only updates type.
        if (type == 0)
            esUp.setVisibility(View.GONE);
        else if (type == 1)
            esUp.setVisibility(View.VISIBLE);
        else if (type == 2)
            esUp.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // Notifications are held back only once the dialog shows.
        try {
            super.show();
            // isNoShow goes back to false only in the dismiss handler in setOnClickListener.
            NotificationUtils.isNoShow = true;
            NotificationUtils.RemoveNotificationAll(context);
        } catch (IllegalArgumentException iae) {
        } catch (RuntimeException iae) {
        } catch (Exception e) {
            // 捕获错误
        }
    }
}
