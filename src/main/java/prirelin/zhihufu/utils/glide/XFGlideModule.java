/*
 * Points Glide's disk cache at a DiskLruCache in "ZhiHuFu/image" under SDCardUtils.getSDPath().
 * The cap is 1024 × 1024 × 1536 = 1,610,612,736 bytes (1.5 GiB), which still fits in an int. No
 * components are registered.
 */
package prirelin.zhihufu.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;

import prirelin.zhihufu.utils.SDCardUtils;

/**
 * 定义glide的磁盘缓存位置和缓存大小。
 */
public class XFGlideModule implements GlideModule {
    @Override
    public void applyOptions( Context context, GlideBuilder builder ) {
        builder.setDiskCache( new DiskLruCacheFactory( SDCardUtils.getSDPath(), "ZhiHuFu/image", 1024 * 1024 * 1536 ) );
    }

    @Override
    public void registerComponents( Context context, Glide glide ) {}
}
