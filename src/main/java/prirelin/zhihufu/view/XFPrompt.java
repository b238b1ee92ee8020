/*
 * A static holder that keeps at most one XFPromptDialog on screen. ShowPopupWindow dismisses any
 * showing prompt, then builds a new one, stores it in ccPromptDialog and shows it. dismis closes
 * the current prompt. Both methods catch every exception, so callers get no error when a dialog
 * cannot be shown or closed.
 */
package prirelin.zhihufu.view;

import android.content.Context;
import android.view.View;

public class XFPrompt {
    /**
     * The last prompt created; it stays referenced after it is dismissed, until a new one replaces
     * it.
     */
    public static XFPromptDialog ccPromptDialog;
    public static boolean isClick = false;

    /**
     * Resets only this class's isClick. The dialog's own flag is untouched, so its cancel listener
     * still runs unless an OK button was pressed.
     */
    public static void dismis() {
        try {
            if (ccPromptDialog != null && ccPromptDialog.isShowing()) {
                isClick = false;
                ccPromptDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Two-button form that keeps the layout's default button labels.
     */
    public static void ShowPopupWindow(Context context,
                                       String title,
                                       String Content,
                                       View.OnClickListener clickListenerOk,
                                       View.OnClickListener clickListenerCancle,
                                       boolean iscanBack) {
        ShowPopupWindow(context, title, Content, null, null, clickListenerOk,
                clickListenerCancle, iscanBack, false);
    }

    public static void ShowPopupWindow(Context context,
                                       String title,
                                       String Content,
                                       String ok,
                                       String cancle,
                                       View.OnClickListener clickListenerOk,
                                       View.OnClickListener clickListenerCancle,
                                       boolean iscanBack, boolean isOne) {
        try {
            if (ccPromptDialog != null && ccPromptDialog.isShowing()) {
                // The replaced prompt is not cancelled, so its cancel listener does not run.
                ccPromptDialog.isClick = true;
                ccPromptDialog.dismiss();
            }
            ccPromptDialog = null;
            ccPromptDialog = new XFPromptDialog(context, title, Content, ok,
                    cancle, clickListenerOk, clickListenerCancle, isOne);
            // iscanBack decides whether the back key may close the prompt; touches outside still
            // close it, as the dialog's constructor sets.
            ccPromptDialog.setCancelable(iscanBack);
            ccPromptDialog.show();
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }
    }
}
