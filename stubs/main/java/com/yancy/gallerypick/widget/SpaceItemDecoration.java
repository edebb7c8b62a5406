/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves space dp after each item: below and to its right in a vertical list or grid, to its
 * right in a horizontal one.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int orientation;

    public SpaceItemDecoration(int space, int orientation) {
        this.space = space;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int px = Math.round(space * view.getResources().getDisplayMetrics().density);
        outRect.right = px;
        if (orientation == RecyclerView.VERTICAL) {
            outRect.bottom = px;
        }
    }
}
