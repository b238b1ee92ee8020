/*
 * Wraps Glide image loading into an ImageView. Each public method first checks that the context's
 * activity is still alive, then builds a bitmap request with animation turned off, center-cropped
 * everywhere except the one fit-center resource loader. The shorter overloads pass 0 for width and
 * height, which the full versions read as no size override. Network URLs are disk-cached as
 * downloaded source data, while local paths and resources skip the disk cache. Only the URL and
 * path loaders set a placeholder and error image.
 */
package prirelin.zhihufu.utils.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import prirelin.zhihufu.R;

/**
 * glide封装工具类。
 */
public class GlideUtils {
    /**
     * @param context 当前的activity。
     * @param imageView 需要加载的imageview。
     */
    public static void loadNetUrl( Context context, ImageView imageView, String url, int errorplace ) {
        // Passing 0, 0 means the six-argument version applies no size override.
        loadNetUrl( context, imageView, url, 0, 0, errorplace );
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The method returns
     * quietly when the activity is finishing or, from API 17 where isDestroyed exists, already
     * destroyed.
     */
    public static void loadNetUrl( Context context, ImageView imageView, String url, int kuan, int gao, int errorplace ) {
        if( ( (Activity) context ).isFinishing() ) {
            return;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            if( ( (Activity) context ).isDestroyed() ) { return; }
        }
        BitmapRequestBuilder<String, Bitmap> mark = Glide.with( context ).load( url ).asBitmap().centerCrop().dontAnimate();

        // Both sides must be positive to resize; 200 × 0, for example, leaves Glide to size from
        // the view.
        if( kuan > 0 && gao > 0 ) {
            mark.override( kuan, gao );
        }
        // Zero means no drawable was given, so glide_bg_normal is used both while loading and on
        // failure.
        if( errorplace != 0 ) {
            mark.error( errorplace ).placeholder( errorplace );
        } else {
            mark.error( R.drawable.glide_bg_normal ).placeholder( R.drawable.glide_bg_normal );
        }
        // SOURCE keeps the downloaded original on disk, so a later load of the same URL can skip
        // the network.
        mark.diskCacheStrategy( DiskCacheStrategy.SOURCE );
        mark.into( imageView );
    }
    /**
     * @param context 当前的activity。
     * @param imageView 需要加载的imageview。
     */
    public static void loadLocalPath( Context context, ImageView imageView, Object url, int errorplace ) {
        loadLocalPath( context, imageView, url, 0, 0, errorplace );
    }

    public static void loadLocalPath( Context context, ImageView imageView, Object url, int kuan, int gao, int errorplace ) {
        // Memory caching stays on unless the seven-argument overload is called with true.
        loadLocalPath( context, imageView, url, kuan, gao, errorplace, false );
    }

    public static void loadLocalPath( Context context, ImageView imageView, Object url, int kuan, int gao, int errorplace, boolean skipMemoryCache ) {
        if( ( (Activity) context ).isFinishing() ) {
            return;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            if( ( (Activity) context ).isDestroyed() ) { return; }
        }
        BitmapRequestBuilder<Object, Bitmap> mark = Glide.with( context ).load( url ).asBitmap().centerCrop().dontAnimate();

        if( kuan > 0 && gao > 0 ) {
            mark.override( kuan, gao );
        }
        if( errorplace != 0 ) {
            mark.error( errorplace ).placeholder( errorplace );
        } else {
            mark.error( R.drawable.glide_bg_normal ).placeholder( R.drawable.glide_bg_normal );
        }
        mark.skipMemoryCache( skipMemoryCache );
        // The local data is never written to Glide's disk cache; with skipMemoryCache true, a
        // changed file at the same path is decoded again rather than served from memory.
        mark.diskCacheStrategy( DiskCacheStrategy.NONE );
        mark.into( imageView );
    }

    /**
     * @param context 当前的activity
     * @param imageView 需要加载的imageview
     * @param id 本地的资源文件。
     */
    public static void loadReSource( Context context, ImageView imageView, int id ) {
        loadReSource( context, imageView, id, 0, 0 );
    }

    /**
     * @param context 当前的activity
     * @param imageView 需要加载的imageview
     * @param id 本地的资源文件。
     */
    public static void loadReSource( Context context, ImageView imageView, int id, int kuan, int gao ) {
        if( ( (Activity) context ).isFinishing() ) {
            return;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            if( ( (Activity) context ).isDestroyed() ) { return; }
        }
        // The id is boxed to Integer so Glide loads it as a resource id; this path sets no
        // placeholder or error drawable.
        BitmapRequestBuilder<Integer, Bitmap> mark = Glide.with( context ).load( Integer.valueOf( id ) ).asBitmap().centerCrop().dontAnimate();
        if( kuan > 0 && gao > 0 ) {
            mark.override( kuan, gao );
        }
        mark.diskCacheStrategy( DiskCacheStrategy.NONE );
        mark.into( imageView );
    }

    public static void loadReSourcefitCenter( Context context, ImageView imageView, int id ) {
        if( ( (Activity) context ).isFinishing() ) {
            return;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            if( ( (Activity) context ).isDestroyed() ) { return; }
        }
        // fitCenter scales the whole image to fit inside the view without cropping, and this
        // loader offers no size override.
        BitmapRequestBuilder<Integer, Bitmap> mark = Glide.with( context ).load( Integer.valueOf( id ) ).asBitmap().fitCenter().dontAnimate();
        mark.diskCacheStrategy( DiskCacheStrategy.NONE );
        mark.into( imageView );
    }
}
