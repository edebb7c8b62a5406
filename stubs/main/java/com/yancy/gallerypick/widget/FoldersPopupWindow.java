/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.yancy.gallerypick.R;
import com.yancy.gallerypick.adapter.FolderAdapter;
import com.yancy.gallerypick.utils.ScreenUtils;

/**
 * Drops down the list of folders under the folder name.
 */
public class FoldersPopupWindow extends PopupWindow {

    public FoldersPopupWindow(Context context, FolderAdapter folderAdapter) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(folderAdapter);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtils.getScreenHeight(context) / 2);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.gallery_white)));
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
