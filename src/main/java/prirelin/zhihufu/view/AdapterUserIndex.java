/*
 * Drives a paged, pull-to-refresh ListView of DistinguishList rows for one user and type. Init
 * binds the views and listeners and posts the first load. downData fetches one page of 30 through
 * HttpUtils and merges it into distinguishLists, which UserIndexAdapter renders. Pull-down reloads
 * page 1 and replaces the list; pull-up asks for PageIndex + 1 and appends. A long press on a row
 * can lead to deleteData, which removes the row on the server and then from the list by id.
 */
package prirelin.zhihufu.view;

import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.DistinguishList;
import prirelin.zhihufu.bean.MyDistinguishList;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.http.post.HttpPostUtils;
import prirelin.zhihufu.view.swiperefreshlayout.ISwipeRefreshLayout;
import prirelin.zhihufu.view.swiperefreshlayout.OnLoadListener;
import prirelin.zhihufu.view.swiperefreshlayout.SwipyRefreshLayoutDirection;

public class AdapterUserIndex {
    /**
     * Shared by the adapter and both request callbacks; every change to it in this class is
     * followed by an adapter notify call.
     */
    ArrayList<DistinguishList> distinguishLists = new ArrayList<>();

    BaseActivity baseActivity;
    private ISwipeRefreshLayout iSwipeRefreshLayout;
    UserIndexAdapter adapter = new UserIndexAdapter();
    /**
     * Last page that loaded successfully. It starts at 1 and is set from the page argument only in
     * the success path of downData, so a failed load-more retries the same page.
     */
    int PageIndex = 1;
    View view;
    UserList userList;
    int type;
    TextView tvNull;
    XFProgressDialog xfProgressDialog;

    /**
     * Must run before reDownload, which uses iSwipeRefreshLayout and the other fields set here.
     * The view must contain the isr_w_user_index, tlv_w_user_index and tv_w_user_index_null ids.
     */
    public void Init( final BaseActivity baseActivity, View view, UserList userList, int type ) {
        this.baseActivity = baseActivity;
        this.view = view;
        this.userList = userList;
        this.type = type;
        iSwipeRefreshLayout = (ISwipeRefreshLayout) view.findViewById( R.id.isr_w_user_index );
        ListView listView = (ListView) view.findViewById( R.id.tlv_w_user_index );
        iSwipeRefreshLayout.setFooterView( baseActivity, listView );
        tvNull = (TextView) view.findViewById( R.id.tv_w_user_index_null );
        iSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                downData( 1 );
            }
        } );

        iSwipeRefreshLayout.setOnLoadListener( new OnLoadListener() {

            @Override
            public void onLoad() {
                // With no rows yet there is no page to continue from, so a load-more on an empty
                // list is ignored.
                if( distinguishLists.size() > 0 ) {
                    downData( PageIndex + 1 );
                }
            }
        } );
        listView.setAdapter( adapter );
        tvNull.setVisibility( View.GONE );
        // Posted to the layout's queue, so the spinner and the page 1 request start after Init
        // returns.
        iSwipeRefreshLayout.post( new Runnable() {

            @Override
            public void run() {
                iSwipeRefreshLayout.setRefreshing( true );
                PageIndex = 1;
                downData( PageIndex );
            }
        } );
    }

    /**
     * The page argument, not PageIndex, decides whether the result replaces the list (page 1) or
     * extends it.
     */
    private void downData( final int page ) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put( "UserCode", userList.UserCode );
        arrayMap.put( "Type", type );
        arrayMap.put( "PageIndex", page );
        arrayMap.put( "PageSize", 30 );
        new HttpUtils<MyDistinguishList>( baseActivity, HttpAddress.A_客户检测历史, arrayMap, MyDistinguishList.class, new ESHandler<MyDistinguishList>() {
            @Override
            public void handleMessage( final HttpResult<MyDistinguishList> result ) {
                super.handleMessage( result );
                if( result.Success ) {
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            // A fresh page 1 clears the old rows first, so a pull-down refresh
                            // replaces the list instead of doubling it.
                            if( page == 1 ) {
                                distinguishLists.clear();
                            }
                            // result.Data.DistinguishList must be non-null here, even when empty,
                            // or the loop throws.
                            for( DistinguishList distinguishList : result.Data.DistinguishList ) {
                                distinguishLists.add( distinguishList );
                            }
                            iSwipeRefreshLayout.post( new Runnable() {
                                @Override
                                public void run() {
                                    iSwipeRefreshLayout.setRefreshing( false );
                                }
                            } );
                            iSwipeRefreshLayout.setLoading( false );
                            // A page shorter than the 30 requested is treated as the end, so only
                            // TOP is set. For example, 30 rows set BOTH and load-more stays
                            // possible, while 12 rows set TOP.
                            if( result.Data.DistinguishList.length < 30 ) {
                                iSwipeRefreshLayout.setRefreshType( SwipyRefreshLayoutDirection.TOP );
                            } else {
                                iSwipeRefreshLayout.setRefreshType( SwipyRefreshLayoutDirection.BOTH );
                            }
                            // The empty text shows only when page 1 came back with nothing; an
                            // empty later page keeps the earlier rows and hides it.
                            if( page == 1 && distinguishLists.size() == 0 ) {
                                tvNull.setVisibility( View.VISIBLE );
                            } else {
                                tvNull.setVisibility( View.GONE );
                            }
                            PageIndex = page;
                            // Page 1 uses notifyDataSetInvalidated because the whole list was
                            // replaced; appended pages only need notifyDataSetChanged.
                            if( PageIndex == 1 ) {
                                adapter.notifyDataSetInvalidated();
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, page == 1 ? 0 : 502 );
                } else {
                    // PageIndex is left unchanged on failure, and only TOP is set whatever page
                    // was asked for.
                    iSwipeRefreshLayout.setRefreshType( SwipyRefreshLayoutDirection.TOP );
                    // A failed page 1 stops the refresh spinner and calls setLoadingGone; a failed
                    // later page calls setLoadingErro instead.
                    if( page == 1 ) {
                        iSwipeRefreshLayout.post( new Runnable() {
                            @Override
                            public void run() {
                                iSwipeRefreshLayout.setRefreshing( false );
                            }
                        } );
                        iSwipeRefreshLayout.setLoadingGone();
                    } else {
                        iSwipeRefreshLayout.setLoadingErro();
                    }
                    // Rows from before the failure stay, so the empty text appears only when page
                    // 1 failed with an already empty list.
                    if( page == 1 && distinguishLists.size() == 0 ) {
                        tvNull.setVisibility( View.VISIBLE );
                    } else {
                        tvNull.setVisibility( View.GONE );
                    }
                }
            }
        }, null ).Start();
    }

    /**
     * Runs only when no progress dialog is showing, so a second delete started during a running
     * request is dropped. The dialog is non-cancelable and is also handed to HttpUtils.
     */
    private void deleteData( final String DistinguishId ) {
        if( xfProgressDialog == null || !xfProgressDialog.isShowing() ) {
            xfProgressDialog = new XFProgressDialog( baseActivity );
            xfProgressDialog.setCancelable( false );
            xfProgressDialog.show();
            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
            arrayMap.put( "DistinguishId", DistinguishId );
            new HttpUtils<Object>( baseActivity, HttpAddress.A_删除检测结果, arrayMap, Object.class, new ESHandler<Object>() {
                @Override
                public void handleMessage( HttpResult<Object> result ) {
                    super.handleMessage( result );
                    // The dialog is dismissed before Success is checked, so it closes on both
                    // outcomes.
                    if( xfProgressDialog != null && xfProgressDialog.isShowing() ) {
                        xfProgressDialog.dismiss();
                    }
                    if( result.Success ) {
                        baseActivity.ToastShow( result.Message );
                        // Removes the row with that id; the index captured when the row was bound
                        // may be stale by now.
                        for( int i = 0; i < distinguishLists.size(); i++ ) {
                            if( DistinguishId.equals( distinguishLists.get( i ).DistinguishId ) ) {
                                distinguishLists.remove( i );
                                break;
                            }
                        }
                        // Notified even when no row matched the id, which leaves the list
                        // unchanged.
                        adapter.notifyDataSetChanged();
                        // The empty text shows only if the list emptied while PageIndex is still
                        // 1; after a load-more it stays hidden.
                        if( PageIndex == 1 && distinguishLists.size() == 0 ) {
                            tvNull.setVisibility( View.VISIBLE );
                        } else {
                            tvNull.setVisibility( View.GONE );
                        }
                    } else {
                        baseActivity.ToastShow( result.Message );
                    }
                }
            }, xfProgressDialog ).Start();
        }
    }

    /**
     * Reloads from page 1 with the spinner shown; Init must have run first.
     */
    public void reDownload() {
        iSwipeRefreshLayout.post( new Runnable() {
            @Override
            public void run() {
                iSwipeRefreshLayout.setRefreshing( true );
                downData( 1 );
            }
        } );
    }

    /**
     * Reads distinguishLists directly, so the ListView sees changes only after the notify calls in
     * downData and deleteData.
     */
    public class UserIndexAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return distinguishLists.size();
        }

        @Override
        public Object getItem( int position ) {
            return distinguishLists.get( position );
        }

        @Override
        public long getItemId( int position ) {
            // The position doubles as the id, so ids shift when rows are removed or reloaded.
            return position;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            ViewHolder holder;
            if( convertView == null ) {
                convertView = baseActivity.getLayoutInflater().inflate( R.layout.adapter_user_index, null );
                holder = new ViewHolder();
                holder.ll = (LinearLayout) convertView.findViewById( R.id.ll_a_user_index );
                holder.tvTip = (TextView) convertView.findViewById( R.id.tv_a_user_index );
                holder.tvDay = (TextView) convertView.findViewById( R.id.tv_a_user_index_day );
                holder.tvTime = (TextView) convertView.findViewById( R.id.tv_a_user_index_time );
                holder.vLine = convertView.findViewById( R.id.v_a_user_index_line );
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Converted views are reused, so both flags are reset before the position rules apply.
            // With 3 rows, row 0 shows tvTip and row 2 hides vLine.
            holder.tvTip.setVisibility( View.GONE );
            holder.vLine.setVisibility( View.VISIBLE );
            if( position == 0 ) {
                holder.tvTip.setVisibility( View.VISIBLE );
            }
            if( position == distinguishLists.size() - 1 ) {
                holder.vLine.setVisibility( View.GONE );
            }
            final DistinguishList model = distinguishLists.get( position );
            // Checkintime must contain a space: the piece before it becomes the day and the next
            // piece the time, so "A B" gives "A" and "B". With no space, index 1 throws
            // ArrayIndexOutOfBoundsException.
            holder.tvDay.setText( model.Checkintime.split( " " )[0] );
            holder.tvTime.setText( model.Checkintime.split( " " )[1] );
            // Listeners are replaced on every bind, so a reused row acts on its current model
            // rather than the one it showed before.
            holder.ll.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    HttpPostUtils.getDistinguishResult( baseActivity, model.DistinguishId, type );
                }
            } );
            // Returning true consumes the long press, so the plain click does not also fire. The
            // click listener given to XFPrompt.ShowPopupWindow calls deleteData with this row's
            // id.
            holder.ll.setOnLongClickListener( new View.OnLongClickListener() {
                @Override
                public boolean onLongClick( View v ) {
                    XFPrompt.ShowPopupWindow( baseActivity, baseActivity.IdToString( R.string.确认删除 ), null, new View.OnClickListener() {

                        @Override
                        public void onClick( View v ) {
                            deleteData( model.DistinguishId );
                        }
                    }, null, false );
                    return true;
                }
            } );
            return convertView;
        }

        /**
         * Stored as the row's tag, so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            LinearLayout ll;
            TextView tvTip;
            TextView tvDay;
            TextView tvTime;
            View vLine;
        }
    }
}
