/*
 * Contract for pluggable image loading: draw a path into a GalleryImageView at a given size, and
 * clear cached images. It is Serializable, so an implementation can go into a Bundle or an Intent
 * extra.
 */
package com.yancy.gallerypick.loader;

import android.content.Context;

import com.yancy.gallerypick.widget.GalleryImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {

    /**
     * 加载图片
     * */
    void displayImage(Context context, String path, GalleryImageView imageView, int width, int height);

    /**
     * 清除内存缓存
     * */
    void clearMemoryCache();
}
