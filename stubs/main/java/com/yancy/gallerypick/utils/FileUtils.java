/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the files the camera and the cropper write, under savePath on external storage.
 */
public class FileUtils {

    public static File createTmpFile(Context context, String savePath) {
        return newFile(new File(Environment.getExternalStorageDirectory(), savePath), "IMG_");
    }

    public static File getCorpFile(String savePath) {
        return newFile(new File(Environment.getExternalStorageDirectory(), savePath), "crop_");
    }

    private static File newFile(File dir, String prefix) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, prefix + time + ".jpg");
    }
}
