/*
 * Glide module that configures the disk cache. applyOptions stores cached images under
 * PathUtil.CACHE_IMAGE_PATH with a size limit of 100*1024*1024 = 104,857,600 bytes (100 MiB).
 */
package com.daldanex.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;

public class GlideCache implements GlideModule, IConstant{

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskLruCacheFactory(PathUtil.CACHE_IMAGE_PATH,100*1024*1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

    }
}
