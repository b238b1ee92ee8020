/*
 * Shows the signed-in user's customers in a paged list, with pull-to-refresh at the top, load-more
 * at the bottom and a search dialog. Tapping a name, or picking a search result, opens
 * ActivityUserIndex with that customer under "serialmodel". downUserList fetches one page of 30.
 * On success it merges the page into the shared users list that UserAdapter reads, then records
 * the page as PageIndex: page 1 replaces the list and later pages append. onEventReceiver replaces
 * or removes a customer matched by UserCode, so rows follow changes sent from other screens.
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.MyUserList;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.eventbus.BaseEventActivityUserList;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.view.SearchDialog;
import prirelin.zhihufu.view.SearchDialogListener;
import prirelin.zhihufu.view.swiperefreshlayout.ISwipeRefreshLayout;
import prirelin.zhihufu.view.swiperefreshlayout.OnLoadListener;
import prirelin.zhihufu.view.swiperefreshlayout.SwipyRefreshLayoutDirection;

public class ActivityUserList extends BaseActivity {
    TextView tvUser;
    FrameLayout flSearch;
    LinearLayout llSearch;
    UserAdapter userAdapter = new UserAdapter();
    /**
     * The single backing list: the adapter reads it directly, so every change to it must be
     * followed by a notify call on userAdapter.
     */
    ArrayList<UserList> users = new ArrayList<>();
    private ISwipeRefreshLayout iSwipeRefreshLayout;
    /**
     * Number of the last page loaded successfully. Load-more asks for PageIndex + 1, and the value
     * moves only when a request succeeds, so a failed page is asked for again with the same
     * number.
     */
    int PageIndex = 1;
    SearchDialog searchDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlist);
        TitleBarText(IdToString(R.string.客户列表));
        TitleBarBack(-1);
        findView();
    }

    private void findView() {
        flSearch = (FrameLayout) findViewById(R.id.fl_userlist_search);
        llSearch = (LinearLayout) findViewById(R.id.ll_userlist_search);
        // The search bar is hidden while the dialog is up, and onDismiss shows it again. A new
        // dialog is built on each click.
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flSearch.setVisibility(View.GONE);
                searchDialog = new SearchDialog(ActivityUserList.this, new SearchDialogListener() {
                    @Override
                    public void onSelectModel(UserList model) {
                        ArrayMap<String, Object> data = new ArrayMap<String, Object>();
                        data.put("serialmodel", model);
                        jumpActivity(ActivityUserIndex.class, data);
                    }

                    @Override
                    public void onDismiss() {
                        flSearch.setVisibility(View.VISIBLE);
                    }
                });
                searchDialog.show();
            }
        });
        tvUser = (TextView) findViewById(R.id.tv_userlist);
        iSwipeRefreshLayout = (ISwipeRefreshLayout) findViewById(R.id.isr_userlist);
        ListView listView = (ListView) findViewById(R.id.lv_userlist);
        listView.setAdapter(userAdapter);
        iSwipeRefreshLayout.setFooterView(this, listView);
        iSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                downUserList(1);
            }
        });
        iSwipeRefreshLayout.setOnLoadListener(new OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more does nothing while the list is empty, since there is no page to
                // continue from.
                if (users.size() > 0) {
                    downUserList(PageIndex + 1);
                }
            }
        });
        // The empty-list message stays hidden until a first-page response leaves the list empty.
        tvUser.setVisibility(View.GONE);
        // Posted to the layout's queue so it runs after the view is attached; it shows the top
        // spinner and asks for page 1 directly.
        iSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                iSwipeRefreshLayout.setRefreshing(true);
                PageIndex = 1;
                downUserList(PageIndex);
            }
        });
    }

    /**
     * The page number is captured as final because both callbacks below use it to choose between
     * replacing and appending.
     */
    private void downUserList(final int page) {
        ArrayMap<String, Object> data = new ArrayMap<String, Object>();
        data.put("PageIndex", page);
        data.put("PageSize", 30);
        new HttpUtils<MyUserList>(this, HttpAddress.A_获取我的客户列表, data, MyUserList.class, new ESHandler<MyUserList>() {
            @Override
            public void handleMessage(final HttpResult<MyUserList> result) {
                super.handleMessage(result);
                // On failure only the top direction is left enabled. Page 1 stops the spinner and
                // hides the footer, while a later page puts the footer into its error state.
                // PageIndex is left unchanged.
                if (!result.Success) {
                    iSwipeRefreshLayout.setRefreshType(SwipyRefreshLayoutDirection.TOP);
                    if (page == 1) {
                        iSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                iSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                        iSwipeRefreshLayout.setLoadingGone();
                    } else {
                        iSwipeRefreshLayout.setLoadingErro();
                    }
                    // The empty message shows only when page 1 failed and no rows are already on
                    // screen.
                    if (page == 1 && users.size() == 0) {
                        tvUser.setVisibility(View.VISIBLE);
                    } else {
                        tvUser.setVisibility(View.GONE);
                    }
                    return;
                }

                // Page 1 is applied at once. A later page is merged after 502 ms, on a Handler
                // bound to the thread that runs this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (page == 1) {
                            users.clear();
                        }
                        for (UserList model : result.Data.UserList) {
                            users.add(model);
                        }

                        iSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                iSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                        iSwipeRefreshLayout.setLoading(false);
                        // A short page means there is nothing more. For example, 30 rows keep BOTH
                        // directions so the footer can ask for the next page, while 12 rows leave
                        // TOP only. After a full last page, the next request comes back short or
                        // empty and switches to TOP.
                        if (result.Data.UserList.length < 30) {
                            iSwipeRefreshLayout.setRefreshType(SwipyRefreshLayoutDirection.TOP);
                        } else {
                            iSwipeRefreshLayout.setRefreshType(SwipyRefreshLayoutDirection.BOTH);
                        }

                        if (page == 1 && users.size() == 0) {
                            tvUser.setVisibility(View.VISIBLE);
                        } else {
                            tvUser.setVisibility(View.GONE);
                        }
                        // Set only here, after a page has merged, so the next load-more asks for
                        // page + 1.
                        PageIndex = page;
                        // Page 1 replaced the whole list and calls notifyDataSetInvalidated; later
                        // pages only appended and call notifyDataSetChanged.
                        if (PageIndex == 1) {
                            userAdapter.notifyDataSetInvalidated();
                        } else {
                            userAdapter.notifyDataSetChanged();
                        }
                    }
                }, page == 1 ? 0L : 502L);
            }
        }, null).Start();
    }

    /**
     * Runs on the main thread. Type 0 puts the received customer in place of the one with the same
     * UserCode, and type -1 removes it. A customer not in the loaded pages is ignored, and so is
     * any other type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReceiver(BaseEventActivityUserList event) {
        if (event.getType() == 0) {
            UserList model = (UserList) event.getEventData();
            int position = -1;
            for (int i = 0, len = users.size(); i < len; i++) {
                // Only the first match counts; equals is called on the stored row's UserCode.
                if (users.get(i).UserCode.equals(model.UserCode)) {
                    position = i;
                    break;
                }
            }
            if (position > -1) {
                users.remove(position);
                // Removing and then adding at the same index swaps in the new object without
                // moving the other rows.
                users.add(position, model);
                userAdapter.notifyDataSetChanged();
            }
        } else if (event.getType() == -1) {
            UserList model = (UserList) event.getEventData();
            int position = -1;
            for (int i = 0, len = users.size(); i < len; i++) {
                if (users.get(i).UserCode.equals(model.UserCode)) {
                    position = i;
                    break;
                }
            }
            if (position > -1) {
                users.remove(position);
                userAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads users live, and item ids are simply positions.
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
            ViewHolder holder = null;
            // Rows are recycled. A new row is inflated only when the ListView offers none, and its
            // views are cached in a ViewHolder set as the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adapter_userlist, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_auserlist);
                holder.vLine = convertView.findViewById(R.id.v_auserlist);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The divider is reset to visible first, because a recycled row may have been the last
            // row before. Only the current last row hides it.
            holder.vLine.setVisibility(View.VISIBLE);
            if (position == users.size() - 1) {
                holder.vLine.setVisibility(View.GONE);
            }
            final UserList model = users.get(position);
            holder.tvName.setText(model.Name);
            // The listener is set again on each bind, so a recycled row opens the customer it now
            // shows.
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayMap<String, Object> data = new ArrayMap<String, Object>();
                    data.put("serialmodel", model);
                    jumpActivity(ActivityUserIndex.class, data);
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
