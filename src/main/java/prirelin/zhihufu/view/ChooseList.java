/*
 * Shows a full-width bottom dialog listing text options, each carrying a tag object, plus an
 * optional cancel row. addButton fills the list through TextAdapter, show plays the slide-in
 * animation, and close plays the out animation and dismisses 350 ms later. The registered listener
 * fires at most once, because choosing an item or pressing cancel clears it; setOnClickListener
 * must be called again before the next use. The cancel view's enabled flag serves as the open or
 * closing state that close and show share.
 */
package prirelin.zhihufu.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.ScreenUtils;

public class ChooseList extends Dialog {
    private Context context;
    private LinearLayout llContent;
    private ListView lvContent;
    private TextView tvCancle;
    TextAdapter adapter;
    View.OnClickListener listener;

    public ChooseList( Context context ) {
        super( context, R.style.myprogressdialog );
        // Neither outside touches nor default back handling cancel the dialog; the key listener
        // below routes back to close, so the out animation plays.
        setCancelable( false );
        setCanceledOnTouchOutside( false );
        setContentView( R.layout.widget_chooselist );
        this.context = context;

        llContent = (LinearLayout) findViewById( R.id.ll_content );
        lvContent = (ListView) findViewById( R.id.lv_content );
        tvCancle = (TextView) findViewById( R.id.tv_cancle );
        tvCancle.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Cancel closes the dialog and drops the listener, so no item choice can reach it
                // afterwards.
                close();
                if( listener != null ) {
                    listener = null;
                }
            }
        } );
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity( Gravity.BOTTOM | Gravity.CENTER );
        dialogWindow.getDecorView().setPadding( 0, 0, 0, 0 );
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is the screen height minus the status bar minus 40 dp. For example, a 1920 px
        // screen with a 60 px status bar, where dip2px gives 120 px, yields 1740 px.
        lp.height = ScreenUtils.getHeight( context ) - ScreenUtils.getStatusHeight( context ) - ScreenUtils.dip2px( context, 40 );
        dialogWindow.setAttributes( lp );
        setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
                // Only ACTION_DOWN of BACK is handled; the matching ACTION_UP returns false, so
                // close runs once per press.
                if( (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) ) {
                    close();
                    return true;
                } else
                    return false; // 默认返回 false
            }
        } );
    }

    public void setOnClickListener( View.OnClickListener listener ) {
        this.listener = listener;
    }

    /**
     * tags must have at least as many entries as names, since getView reads tags at the same
     * position. Re-enabling cancel resets the closing state that close checks.
     */
    public void addButton( ArrayList<String> names, ArrayList<Object> tags, boolean isCancle ) {
        if( isCancle ) {
            tvCancle.setVisibility( View.VISIBLE );
        } else {
            tvCancle.setVisibility( View.GONE );
        }
        tvCancle.setEnabled( true );
        adapter = new TextAdapter( names, tags );
        lvContent.setAdapter( adapter );
    }

    public void close() {
        // A disabled cancel view means closing is already under way, so repeated calls start no
        // second animation or dismiss.
        if( tvCancle.isEnabled() ) {
            tvCancle.setEnabled( false );
            llContent.setVisibility( View.GONE );
            Animation outAnimation = AnimationUtils.loadAnimation( context, R.anim.chooselist_out );
            llContent.setAnimation( outAnimation );
            // The 350 ms delay lets the out animation play before the window goes, and the
            // main-looper Handler runs dismiss on the UI thread.
            new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 350 );
        }

    }

    @Override
    public void show() {
        super.show();
        // Re-enabling lets close work again after an earlier close left the cancel view disabled.
        tvCancle.setEnabled( true );
        llContent.setVisibility( View.VISIBLE );
        Animation inAnimation = AnimationUtils.loadAnimation( context, R.anim.chooselist_in );
        llContent.setAnimation( inAnimation );
    }

    public class TextAdapter extends BaseAdapter {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Object> tags = new ArrayList<>();

        public TextAdapter( ArrayList<String> names, ArrayList<Object> tags ) {
            // The caller's lists are kept as references, so later changes to them appear on the
            // next redraw.
            this.names = names;
            this.tags = tags;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem( int position ) {
            return names.get( position );
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            ViewHolder holder;
            if( convertView == null ) {
                convertView = LayoutInflater.from( context ).inflate( R.layout.adapter_chooselist, null );
                holder = new ViewHolder();
                holder.Name = (TextView) convertView.findViewById( R.id.tv_item_choose );
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.Name.setVisibility( View.GONE );
            holder.Name.setVisibility( View.VISIBLE );
            // The option's tag goes on the TextView, so the listener can read it with getTag() on
            // the clicked view.
            holder.Name.setTag( tags.get( position ) );
            // Concatenating with "" shows a null name as the text "null" instead of failing.
            holder.Name.setText( "" + names.get( position ) );
            holder.Name.setEnabled( true );
            // Disabling the item and clearing the listener make each choice one-shot, so a later
            // tap on any row finds listener null and does nothing. Nothing here closes the dialog.
            holder.Name.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    v.setEnabled( false );
                    if( listener != null ) {
                        listener.onClick( v );
                    }
                    listener = null;
                }
            } );
            return convertView;
        }

        class ViewHolder {
            TextView Name;
        }
    }
}
