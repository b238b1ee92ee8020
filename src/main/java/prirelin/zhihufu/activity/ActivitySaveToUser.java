/*
 * Shows the signed-in user's client list one page at a time from the server and lets them pick a
 * client, either by tapping a row or through a search dialog, to save the current test result
 * under. The download callback fills the shared users list, which the adapter reads directly, and
 * then moves PageIndex on. Pull-to-refresh reloads page 1, and load-more asks for the page after
 * the last one that loaded. Picking a client opens a confirm popup, and confirming calls Save.
 * Save posts the result id, gender and age from the launching intent, then closes
 * ActivityTestResult and opens ActivityUserIndex.
 */
package prirelin.zhihufu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.MyUserList;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.view.SearchDialog;
import prirelin.zhihufu.view.SearchDialogListener;
import prirelin.zhihufu.view.XFPrompt;
import prirelin.zhihufu.view.swiperefreshlayout.ISwipeRefreshLayout;
import prirelin.zhihufu.view.swiperefreshlayout.OnLoadListener;
import prirelin.zhihufu.view.swiperefreshlayout.SwipyRefreshLayoutDirection;

public class ActivitySaveToUser extends BaseActivity {

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_to_user);
        TitleBarText(IdToString(R.string.保存至));
        TitleBarBack(-1);
        findView();
    }

    LinearLayout llSearch;
    FrameLayout flSearch;
    private void findView(){
        llSearch= (LinearLayout) findViewById(R.id.ll_save_to_user_search);
        flSearch= (FrameLayout) findViewById(R.id.fl_save_to_user_search);
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar is hidden while the dialog is open, and the dialog's onDismiss
                // makes it visible again.
                flSearch.setVisibility(View.GONE);
                searchDialog=new SearchDialog(ActivitySaveToUser.this,new SearchDialogListener() {
                    @Override
                    public void onSelectModel(final UserList userList) {
                        // Save runs only from the popup's confirm listener; no listener is passed
                        // for the other action.
                        XFPrompt.ShowPopupWindow(ActivitySaveToUser.this, IdToString(R.string.保存至), String.format(IdToString(R.string.确认将结果保存至), userList.Name), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Save(userList);
                            }
                        }, null, false);
                    }
                    @Override
                    public void onDismiss() {
                        flSearch.setVisibility(View.VISIBLE);
                    }
                });
                searchDialog.show();
            }
        });
        tvUser= (TextView) findViewById(R.id.tv_save_to_user);
        iSwipeRefreshLayout= (ISwipeRefreshLayout) findViewById(R.id.isr_save_to_user);
        ListView listView= (ListView) findViewById(R.id.lv_save_to_user);
        listView.setAdapter(userAdapter);
        iSwipeRefreshLayout.setFooterView(this, listView);
        iSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        downUserList(1);
                    }
                });
        iSwipeRefreshLayout.setOnLoadListener(new OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more is ignored while the list is empty, so a page after 1 is never asked
                // for before page 1 has returned rows.
                if(users.size()>0){
                    downUserList(PageIndex + 1);
                }
            }
        });
        // The empty-list label stays hidden until the first response decides whether there are any
        // clients.
        tvUser.setVisibility(View.GONE);
        pull();
    }

    private void pull(){
        // Posting delays the spinner and the first request until the refresh layout is attached
        // and laid out.
        iSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                iSwipeRefreshLayout.setRefreshing(true);
                PageIndex=1;
                downUserList(PageIndex);
            }
        });
    }

    private void downUserList(final int page){
        ArrayMap<String, Object> paras=new ArrayMap<String, Object>();
        paras.put("PageIndex",page);
        // Page size 30 must match the end-of-data check in the success callback.
        paras.put("PageSize",30);
        new HttpUtils<MyUserList>(this,HttpAddress.A_获取我的客户列表,paras,MyUserList.class,new ESHandler<MyUserList>(){
            @Override
            public void handleMessage(final HttpResult<MyUserList> result) {
                super.handleMessage(result);
                if(result.Success){
                    // A first-page result is applied at once, while appended pages wait 502 ms
                    // before they are applied.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Page 1 replaces the list and any later page appends to it.
                            if(page==1)
                                users.clear();
                            for (UserList userList:result.Data.UserList){
                                users.add(userList);
                            }
                            iSwipeRefreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    iSwipeRefreshLayout.setRefreshing(false);
                                }
                            });
                            iSwipeRefreshLayout.setLoading(false);
                            // A short page means no more data. For example, 12 rows allow only top
                            // refresh, while 30 rows keep bottom loading on. If the last page
                            // holds exactly 30 rows, the next load returns 0 rows and then
                            // switches to top-only.
                            if(result.Data.UserList.length<30){
                                iSwipeRefreshLayout.setRefreshType(SwipyRefreshLayoutDirection.TOP);
                            }else
                                iSwipeRefreshLayout.setRefreshType(SwipyRefreshLayoutDirection.BOTH);
                            // The empty label shows only when a successful first page comes back
                            // with no rows.
                            if(page==1&&users.size()==0){
                                tvUser.setVisibility(View.VISIBLE);
                            }else
                                tvUser.setVisibility(View.GONE);
                            // PageIndex moves only on success, so a failed load-more asks for the
                            // same page again next time.
                            PageIndex=page;
                            // A first page replaces every row, so the adapter is invalidated;
                            // appended pages only need a change notice.
                            if(PageIndex==1)
                                userAdapter.notifyDataSetInvalidated();
                            else
                                userAdapter.notifyDataSetChanged();
                        }
                    },page==1?0:502);
                }else{
                    // After a failure, bottom loading stays off until a successful refresh turns
                    // it back on.
                    iSwipeRefreshLayout.setRefreshType(SwipyRefreshLayoutDirection.TOP);
                    // A failed refresh stops the spinner and hides the footer; a failed load-more
                    // puts the footer into its error state.
                    if(page==1){
                        iSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                iSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                        iSwipeRefreshLayout.setLoadingGone();
                    }
                    else
                        iSwipeRefreshLayout.setLoadingErro();
                    // A failure does not clear users, so rows from earlier loads stay on screen
                    // and the label shows only if none were ever loaded.
                    if(page==1&&users.size()==0){
                        tvUser.setVisibility(View.VISIBLE);
                    }
                    else
                        tvUser.setVisibility(View.GONE);
                }
            }
        },null).Start();
    }

    private ISwipeRefreshLayout iSwipeRefreshLayout;
    TextView tvUser;
    SearchDialog searchDialog;
    /**
     * The adapter reads users directly, so every change to that list must be followed by a notify
     * call.
     */
    UserAdapter userAdapter=new UserAdapter();
    ArrayList<UserList> users=new ArrayList<UserList>();
    /**
     * Holds the last page that loaded successfully, starting at 1.
     */
    int PageIndex=1;
    public class UserAdapter extends BaseAdapter{

        public int getCount() {
            return users.size();
        }

        public Object getItem(int position) {
            return users.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view=convertView;
            ViewHolder holder;
            if(view==null){
                view=getLayoutInflater().inflate(R.layout.adapter_userlist,null);
                holder=new ViewHolder();
                holder.tvName= (TextView) view.findViewById(R.id.tv_auserlist);
                holder.vLine=view.findViewById(R.id.v_auserlist);
                view.setTag(holder);
            }else{
                holder= (ViewHolder) view.getTag();
            }
            // Recycled rows may carry a hidden divider, so it is reset before being hidden again
            // for the last row.
            holder.vLine.setVisibility(View.VISIBLE);
            if(position==users.size()-1){
                holder.vLine.setVisibility(View.GONE);
            }
            final UserList model=users.get(position);
            holder.tvName.setText(model.Name);
            // The listener is set again on each bind so that a recycled row confirms its current
            // model, not the one it was first built for.
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XFPrompt.ShowPopupWindow(ActivitySaveToUser.this, IdToString(R.string.保存至), String.format(IdToString(R.string.确认将结果保存至), model.Name), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Save(model);
                        }
                    }, null, false);
                }
            });
            return view;
        }
        class ViewHolder{
            TextView tvName;
            View vLine;
        }
    }

    XFProgressDialog xfProgressDialog;
    private void Save(final UserList userList){
        // A new request starts only when no progress dialog is showing, which blocks a second
        // submit while one is running.
        if(xfProgressDialog==null||!xfProgressDialog.isShowing()){
            xfProgressDialog=new XFProgressDialog(this);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            // Gender defaults to 1 and age to 1900 when the intent lacks them. Both values are
            // written into the picked UserList, so the record saved locally and the one passed on
            // carry them.
            userList.Sex=getIntent().getIntExtra("Gender",1);
            userList.Age=getIntent().getIntExtra("Age",1900);
            ArrayMap<String, Object> paras=new ArrayMap<String, Object>();
            paras.put("DistinguishId",getIntent().getStringExtra("DistinguishId"));
            paras.put("UserCode",userList.UserCode);
            paras.put("Age",userList.Age);
            paras.put("Sex",userList.Sex);
            new HttpUtils<Object>(this,HttpAddress.A_保存检测结果,paras,Object.class,new ESHandler<Object>(){
                @Override
                public void handleMessage(HttpResult<Object> result) {
                    super.handleMessage(result);
                    // The dialog is dismissed before either branch runs, so a failure leaves Save
                    // callable again.
                    if(xfProgressDialog!=null&&xfProgressDialog.isShowing()){
                        xfProgressDialog.dismiss();
                    }
                    if(result.Success){
                        // The record is saved with the current time in milliseconds.
                        userList.save(ActivitySaveToUser.this,System.currentTimeMillis());
                        // The test-result screen is closed before the client's page is opened.
                        BaseActivityManager.KillActivity(ActivityTestResult.class);
                        ArrayMap<String, Object> paras=new ArrayMap<String, Object>();
                        paras.put("serialmodel",userList);
                        jumpActivity(ActivityUserIndex.class,paras,true);
                    }else{
                        // On failure the server's message is shown and the user stays on this
                        // screen to pick again.
                        ToastShow(result.Message);
                    }
                }
            },xfProgressDialog).Start();
        }
    }
}
