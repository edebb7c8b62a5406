/*
 * Implements ImageLoader with Glide. Each call loads the path into the view, center-cropped and
 * resized to width by height. The bundled photo image shows while loading and on failure, and the
 * image fades in.
 */
package com.yancy.gallerypick.loader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.yancy.gallerypick.R;
import com.yancy.gallerypick.widget.GalleryImageView;

public class GlideImageLoader implements ImageLoader{

    private static final String TAG = GlideImageLoader.class.getSimpleName();

    @Override
    public void displayImage(Context context, String path, GalleryImageView imageView, int width, int height) {
        Glide.with(context)                             //配置上下文
                .load(path)      //设置图片路径
                .placeholder(R.mipmap.gallery_pick_photo)          //设置占位图
                .error(R.mipmap.gallery_pick_photo)              //设置错误图片
                .centerCrop()
                .crossFade()            //设置淡入淡出效果
                .override(width, height)
                .into(imageView);                       //设置目标视图
    }

    /**
     * Does nothing here, so Glide's memory cache is left as it is.
     */
    @Override
    public void clearMemoryCache() {

    }
}
