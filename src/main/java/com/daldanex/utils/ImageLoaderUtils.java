/*
 * Static helpers that show images in an ImageView through Glide. The displayLoaction* methods load
 * a local File or Uri with fixed RequestOptions: placeholder and error drawables, RGB_565
 * decoding, a bounded target size and automatic disk caching. The displayPic and displayerBg
 * families narrow their overloads step by step, filling in radius 0 and a null listener. They end
 * in private methods that take a RequestManager from Glide.with plus a Context. wrapUrl builds a
 * GlideUrl and adds a Keep-Alive header for http(s) strings.
 */
package com.daldanex.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.alrenia.rxdrone.R;

import java.io.File;

public class ImageLoaderUtils {
    private static final String TAG = "ImageLoaderUtils";

    /**
     * Builds a video thumbnail bounded by override(320, 180). With PREFER_RGB_565 each pixel uses
     * 2 bytes when the format is honoured, so a full 320x180 bitmap takes 320*180*2 = 115,200
     * bytes instead of 230,400 with 4-byte ARGB_8888. The same options are set as the
     * RequestManager defaults and are also applied to this request.
     */
    public static void displayLoactionVideoCover(Context context, Uri uri, ImageView iv) {

        RequestOptions options = new RequestOptions().centerCrop()
                .placeholder(R.mipmap.camera_defaut)
                .error(R.mipmap.camera_defaut)
                .format(DecodeFormat.PREFER_RGB_565)
                .fitCenter()
                .override(320, 180)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context).setDefaultRequestOptions(options).load(uri)
                .apply(options)
                .into(iv);
    }
    /**
     * Uses the same options as the video cover, except that the placeholder is the loading
     * drawable; the error drawable stays camera_defaut.
     */
    public static void displayLoactionPic(Context context, File file, ImageView iv) {

        RequestOptions options= new RequestOptions().centerCrop()
                .placeholder(R.mipmap.loading)
                .error(R.mipmap.camera_defaut)
                .format(DecodeFormat.PREFER_RGB_565)
                .fitCenter()
                .override(320, 180)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(file)
                .apply(options)
                .into(iv);
    }

    /**
     * Uri counterpart of the File overload, with identical options.
     */
    public static void displayLoactionPic(Context context, Uri uri, ImageView iv) {

        RequestOptions options = new RequestOptions().centerCrop()
                .placeholder(R.mipmap.loading)
                .error(R.mipmap.camera_defaut)
                .format(DecodeFormat.PREFER_RGB_565)
                .fitCenter()
                .override(320, 180)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(uri)
                .apply(options)
                .into(iv);
    }

    /**
     * Like the Uri overload, but the caller chooses the decode bound: w and h go straight to
     * override. For example, 160 and 90 give a quarter of the 320x180 pixel count.
     */
    public static void displayLoactionPicS(Context context, Uri uri, ImageView iv,int w,int h) {

        RequestOptions options = new RequestOptions().centerCrop()
                .placeholder(R.mipmap.loading)
                .error(R.mipmap.camera_defaut)
                .format(DecodeFormat.PREFER_RGB_565)
                .fitCenter()
                .override(w, h)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(uri)
                .apply(options)
                .into(iv);
    }




    /**
     * The Context and Activity overloads fill a missing radius with 0 and a missing listener with
     * null. Each call chain ends in the private displayPic that takes a RequestManager.
     */
    public static void displayPic(Context context, String uri, ImageView iv) {
        displayPic(context, uri, iv, 0);
    }

    public static void displayPic(Fragment activity, String uri, ImageView iv) {
        displayPic(activity, uri, iv, 0);
    }

    public static void displayPic(Context context, String uri, ImageView iv,
                                  int radiusDp) {
        displayPic(context, uri, iv, radiusDp, null);
    }
    public static void displayPic(Activity activity, String uri, ImageView iv){
        displayPic(activity, uri, iv, 0);
    }
    public static void displayPic(Activity activity, String uri, ImageView iv,
                                  int radiusDp) {
        displayPic(activity, uri, iv, radiusDp, null);
    }

    public static void displayPic(Fragment activity, String uri, ImageView iv,
                                  int radiusDp) {
        displayPic(activity, uri, iv, radiusDp, null);
    }

    public static void displayPic(Context context, final String uri, final ImageView iv,
                                  int radiusDp, ImageLoadingListener listener) {
        displayPic(Glide.with(context), context, uri, iv, radiusDp, listener);
    }

    /**
     * Glide.with(activity) ties the request to the activity's lifecycle, while the application
     * context is what gets passed on as transformCtx.
     */
    public static void displayPic(Activity activity, String uri, final ImageView iv,
                                  int radiusDp, ImageLoadingListener listener) {
        displayPic(Glide.with(activity), activity.getApplicationContext(), uri, iv, radiusDp, listener);
    }

    public static void displayPic(Fragment fragment, String uri, final ImageView iv,
                                  int radiusDp, ImageLoadingListener listener) {
    }

    private static void displayPic(RequestManager rm, final Context transformCtx, final String uri, final ImageView iv,
                                   int radiusDp, final ImageLoadingListener listener) {
        // TextUtils.isEmpty is true for both null and "". Either case clears the current drawable
        // and shows music_11 as the background.
        if (TextUtils.isEmpty(uri)) {
            iv.setImageDrawable(null);
            iv.setBackgroundResource(R.mipmap.music_11);
            return;
        }
    }

    private static void displayHead(RequestManager rm, final Context transformCtx, final String uri, final ImageView iv,
                                    final int defaultResId) {

    }

    /**
     * Mirrors displayPic: the radius is 0 when omitted, the listener is null, and Activity callers
     * pass their application context.
     */
    public static void displayerBg(Context context, final String uri, final ImageView iv) {
        displayerBg(Glide.with(context), context, uri, iv, 0, null);
    }

    public static void displayerBg(Activity activity, final String uri, final ImageView iv) {
        displayerBg(Glide.with(activity), activity.getApplicationContext(), uri, iv, 0, null);
    }

    public static void displayerBg(Fragment fragment, final String uri, final ImageView iv) {

    }

    public static void displayerBg(Context context, final String uri, final ImageView iv, int radiusDp) {
        displayerBg(Glide.with(context), context, uri, iv, radiusDp, null);
    }

    public static void displayerBg(Activity activity, final String uri, final ImageView iv, int radiusDp) {
        displayerBg(Glide.with(activity), activity.getApplicationContext(), uri, iv, radiusDp, null);
    }

    public static void displayerBg(Fragment fragment, final String uri, final ImageView iv, int radiusDp) {

    }

    private static void displayerBg(RequestManager rm, final Context transformCtx, final String uri,
                                    final ImageView iv, int radiusDp, final ImageLoadingListener listener) {
        // Handles an empty or null uri the same way as displayPic.
        if (TextUtils.isEmpty(uri)) {
            iv.setImageDrawable(null);
            iv.setBackgroundResource(R.mipmap.music_11);
            return;
        }


        }

    private static GlideUrl wrapUrl(String url) {
        // startsWith("http") matches both http and https URLs. Those get a Keep-Alive header with
        // a 60-second timeout; any other string is wrapped without headers.
        if (url.startsWith("http")) {
            return new GlideUrl(url, new LazyHeaders.Builder().addHeader("Keep-Alive", "timeout=60").build());
        }
        return new GlideUrl(url);
    }

    // 加载监听
    public interface ImageLoadingListener {
        /**
         * Callbacks receive the original uri string and the target view; a failure also passes its
         * reason as text.
         */
        void onLoadingComplete(String imageUri, View view);
        void onLoadingFailed(String imageUri, View view, String failReason);
    }

}
