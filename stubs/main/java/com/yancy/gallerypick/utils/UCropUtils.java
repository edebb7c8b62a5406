/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * Crops source into a 3:2 JPEG at cropFile; the result comes back with UCrop.REQUEST_CROP.
 */
public class UCropUtils {

    public static void start(Activity activity, File source, File cropFile) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        UCrop.of(Uri.fromFile(source), Uri.fromFile(cropFile))
                .withAspectRatio(3, 2)
                .withOptions(options)
                .start(activity);
    }
}
