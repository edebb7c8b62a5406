/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yancy.gallerypick.R;
import com.yancy.gallerypick.bean.FolderInfo;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.widget.GalleryImageView;

import java.util.List;

/**
 * The folder list: a row for all folders, then one row a folder, each with its cover and its
 * number of photos. A tap reports the folder, or null for all of them.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {
    private final Context context;
    private final List<FolderInfo> folderInfoList;
    private OnClickListener onClickListener;

    public FolderAdapter(Context context, List<FolderInfo> folderInfoList) {
        this.context = context;
        this.folderInfoList = folderInfoList;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return folderInfoList.size() + 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new LinearLayout(context));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FolderInfo folderInfo = position == 0 ? null : folderInfoList.get(position - 1);
        FolderInfo cover = folderInfo == null && !folderInfoList.isEmpty() ? folderInfoList.get(0) : folderInfo;
        if (cover != null) {
            GalleryPick.getInstance().getConfig().getImageLoader().displayImage(context,
                    cover.coverInfo.path, holder.cover, holder.size, holder.size);
        }
        if (folderInfo == null) {
            int count = 0;
            for (FolderInfo info : folderInfoList) {
                count += info.photoInfoList.size();
            }
            holder.name.setText(context.getString(R.string.gallery_all_folder) + " (" + count + ")");
        } else {
            holder.name.setText(folderInfo.name + " (" + folderInfo.photoInfoList.size() + ")");
        }
        holder.itemView.setOnClickListener(v -> onClickListener.onClick(folderInfo));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final GalleryImageView cover;
        final TextView name;
        final int size;

        ViewHolder(LinearLayout row) {
            super(row);
            size = Math.round(64 * row.getResources().getDisplayMetrics().density);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            cover = new GalleryImageView(row.getContext());
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(cover, new LinearLayout.LayoutParams(size, size));
            name = new TextView(row.getContext());
            name.setPadding(size / 4, 0, 0, 0);
            row.addView(name);
        }
    }

    public interface OnClickListener {
        void onClick(FolderInfo folderInfo);
    }
}
