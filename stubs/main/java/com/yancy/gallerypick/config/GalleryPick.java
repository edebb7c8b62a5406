/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.config;

import android.app.Activity;
import android.content.Intent;

import com.yancy.gallerypick.activity.GalleryPickerActivity;

/**
 * Holds the picker's config and opens the picker with it.
 */
public class GalleryPick {
    private static GalleryPick galleryPick;
    private GalleryConfig config;

    public static GalleryPick getInstance() {
        if (galleryPick == null) {
            galleryPick = new GalleryPick();
        }
        return galleryPick;
    }

    public GalleryPick setGalleryConfig(GalleryConfig config) {
        this.config = config;
        return this;
    }

    public GalleryConfig getConfig() {
        return config;
    }

    public void open(Activity activity) {
        activity.startActivity(new Intent(activity, GalleryPickerActivity.class));
    }
}
