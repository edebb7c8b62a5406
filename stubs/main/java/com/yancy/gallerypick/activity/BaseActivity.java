/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the picker's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
