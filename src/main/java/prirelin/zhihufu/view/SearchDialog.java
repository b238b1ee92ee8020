/*
 * A full-screen dialog that fetches UserList entries matching a typed keyword over HTTP and lets
 * the user pick one. The constructor wires the views. Tapping the search text empties the shared
 * users list and calls downUserList, whose handler refills that list and refreshes UserAdapter.
 * Picking a row dismisses the dialog, hands the model to SearchDialogListener and saves the model
 * with the current time. The keyboard opens in show and closes in dismiss, and the listener's
 * onDismiss is called whenever the dialog is dismissed.
 */
package prirelin.zhihufu.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.MyUserList;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.KeyBoardUtils;
import prirelin.zhihufu.utils.ScreenUtils;

public class SearchDialog extends Dialog {

    /**
     * Kept for the keyboard helpers, the progress dialog, the HTTP call, row inflation and saving
     * the picked model.
     */
    Context context;
    /**
     * Null unless the two-argument constructor is used, and each use checks it before calling.
     */
    SearchDialogListener searchDialogListener;
    /**
     * Showing only while a search request is pending; downUserList reads that state to drop repeat
     * searches.
     */
    XFProgressDialog xfProgressDialog;

    EditText etSearch;
    ImageView ivDelete;
    TextView tvSearch;
    LinearLayout llResult;
    ListView lvResult;
    TextView tvNull;

    UserAdapter userAdapter;
    /**
     * Backing list read directly by UserAdapter, so every change to it must be followed by a
     * notify call on the adapter.
     */
    ArrayList<UserList> users = new ArrayList<>();

    public SearchDialog(Context context) {
        super(context, R.style.myprogressdialog);
        this.context = context;
        setCancelable(true);
        // The back key closes the dialog, but a touch outside it does not.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.widget_search_dialog);
        Window dialogWindow = getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The window sits at the top, full width, and is as tall as the screen minus the status
        // bar, e.g. 1920 - 72 = 1848 px.
        lp.height = ScreenUtils.getHeight(context) - ScreenUtils.getStatusHeight(context);
        dialogWindow.setAttributes(lp);

        findViewById(R.id.iv_search_dialog_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        etSearch = (EditText) findViewById(R.id.et_search_dialog);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon is visible only while the field holds at least one character.
                if (s.toString().length() > 0) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.GONE);
                }
            }
        });

        llResult = (LinearLayout) findViewById(R.id.ll_search_dialog_result);

        lvResult = (ListView) findViewById(R.id.lv_search_dialog_result);
        tvNull = (TextView) findViewById(R.id.tv_search_dialog_null);
        tvNull.setVisibility(View.GONE);
        userAdapter = new UserAdapter();
        lvResult.setAdapter(userAdapter);

        ivDelete = (ImageView) findViewById(R.id.iv_search_dialog_delete);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field lets the watcher above hide this icon again.
                etSearch.setText("");
            }
        });

        tvSearch = (TextView) findViewById(R.id.tv_search_dialog_search);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty keyword does nothing. A non-empty one shows the result area and empties
                // the old rows at once, so stale results vanish before the request returns.
                if (etSearch.getText().toString().length() > 0) {
                    llResult.setVisibility(View.VISIBLE);
                    users.clear();
                    userAdapter.notifyDataSetChanged();
                    downUserList(etSearch.getText().toString());
                }
            }
        });

        // The result area and the delete icon stay hidden until the first search and the first
        // typed character.
        llResult.setVisibility(View.GONE);
        ivDelete.setVisibility(View.GONE);


        // Runs on every dismissal: the back key, the back arrow and a row pick.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (searchDialogListener != null) {
                    searchDialogListener.onDismiss();
                }
            }
        });
    }

    /**
     * Requests page 1 with a page size of 999, so up to 999 matches come back in one page. A new
     * request starts only when no progress dialog is showing. Because that dialog is not
     * cancelable, a search tap during a pending request is dropped. The progress dialog is also
     * passed to HttpUtils.
     */
    private void downUserList(String KeyWord) {
        if (xfProgressDialog == null || !xfProgressDialog.isShowing()) {
            xfProgressDialog = new XFProgressDialog(context);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
            arrayMap.put("PageIndex", 1);
            arrayMap.put("PageSize", 999);
            arrayMap.put("KeyWord", KeyWord);
            new HttpUtils<MyUserList>(context, HttpAddress.A_获取我的客户列表, arrayMap, MyUserList.class, new ESHandler<MyUserList>() {

                @Override
                public void handleMessage(HttpResult<MyUserList> result) {
                    super.handleMessage(result);
                    // The progress dialog is closed first, whatever the outcome.
                    if (xfProgressDialog != null && xfProgressDialog.isShowing()) {
                        xfProgressDialog.dismiss();
                    }
                    if (result.Success) {
                        // Cleared again so the results replace the list rather than being added to
                        // it.
                        users.clear();
                        for (UserList userList : result.Data.UserList) {
                            users.add(userList);
                        }
                        if (users.size() > 0) {
                            tvNull.setVisibility(View.GONE);
                        } else {
                            tvNull.setVisibility(View.VISIBLE);
                        }
                        // A successful but empty result shows the empty-text view;
                        // notifyDataSetInvalidated makes the list rebuild its rows from users.
                        userAdapter.notifyDataSetInvalidated();
                    } else {
                        // On failure the list stays empty, since the tap already cleared it, and
                        // the empty-text view is shown.
                        tvNull.setVisibility(View.VISIBLE);
                    }

                }
            }, xfProgressDialog).Start();


        }
    }

    public SearchDialog(Context context, SearchDialogListener searchDialogListener) {
        this(context);
        this.searchDialogListener = searchDialogListener;
    }

    @Override
    public final void dismiss() {
        // The keyboard is hidden before the window goes away; the method is final, so subclasses
        // cannot skip this step.
        KeyBoardUtils.closeKeybord(etSearch, context);
        super.dismiss();
    }

    @Override
    public final void show() {
        super.show();
        // The keyboard opens only after super.show has put the field in a visible window.
        KeyBoardUtils.openKeybord(etSearch, context);
    }

    /**
     * Adapter over the outer users list; each row's id is its position.
     */
    public class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the view's tag instead of looking up their
            // children again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_userlist, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_auserlist);
                holder.vLine = convertView.findViewById(R.id.v_auserlist);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reset to visible first, because a recycled row may come from the last position. Only
            // the last row hides its divider; e.g. with 3 users, position 2 has none.
            holder.vLine.setVisibility(View.VISIBLE);
            if (position == users.size() - 1) {
                holder.vLine.setVisibility(View.GONE);
            }
            final UserList model = users.get(position);
            holder.tvName.setText(model.Name);
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the pick is delivered. Without a listener the pick
                    // is neither delivered nor saved.
                    dismiss();
                    if (searchDialogListener != null) {
                        searchDialogListener.onSelectModel(model);
                        // Saved with the current epoch time in milliseconds.
                        model.save(context, System.currentTimeMillis());
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            View vLine;
        }
    }
}
