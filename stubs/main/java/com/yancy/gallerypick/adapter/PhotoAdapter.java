/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yancy.gallerypick.R;
import com.yancy.gallerypick.bean.PhotoInfo;
import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.utils.ScreenUtils;
import com.yancy.gallerypick.widget.GalleryImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid: a camera cell first, then one cell a photo. A tap selects the photo (toggles it
 * in multi select, up to the config's maximum) and reports the selection.
 */
public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_PHOTO = 1;

    private final Context context;
    private final List<PhotoInfo> photoInfoList;
    private final GalleryConfig config = GalleryPick.getInstance().getConfig();
    private final List<String> selectPhoto = new ArrayList<>();
    private OnCallBack onCallBack;

    public PhotoAdapter(Context context, List<PhotoInfo> photoInfoList) {
        this.context = context;
        this.photoInfoList = photoInfoList;
    }

    public void setOnCallBack(OnCallBack onCallBack) {
        this.onCallBack = onCallBack;
    }

    public void setSelectPhoto(List<String> paths) {
        selectPhoto.clear();
        selectPhoto.addAll(paths);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the camera cell in this stub, while GalleryPick's own config can
        // hide the camera through its show-camera setting.
        return position == 0 ? TYPE_CAMERA : TYPE_PHOTO;
    }

    @Override
    public int getItemCount() {
        return photoInfoList.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = ScreenUtils.getScreenWidth(context) / config.getSpanCount();
        View cell;
        if (viewType == TYPE_CAMERA) {
            TextView camera = new TextView(context);
            camera.setText(R.string.gallery_camera);
            camera.setGravity(Gravity.CENTER);
            camera.setTextColor(Color.WHITE);
            camera.setBackgroundColor(Color.DKGRAY);
            cell = camera;
        } else {
            GalleryImageView image = new GalleryImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell = image;
        }
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            holder.itemView.setOnClickListener(v -> onCallBack.OnClickCamera(selectPhoto));
            return;
        }
        final PhotoInfo photoInfo = photoInfoList.get(position - 1);
        GalleryImageView image = (GalleryImageView) holder.itemView;
        int size = holder.itemView.getLayoutParams().width;
        config.getImageLoader().displayImage(context, photoInfo.path, image, size, size);
        // A selected photo is shown dimmed.
        image.setAlpha(selectPhoto.contains(photoInfo.path) ? 0.5f : 1f);
        image.setOnClickListener(v -> select(photoInfo.path));
    }

    private void select(String path) {
        if (!config.isMultiSelect()) {
            selectPhoto.clear();
            selectPhoto.add(path);
        } else if (selectPhoto.contains(path)) {
            selectPhoto.remove(path);
        } else if (selectPhoto.size() < config.getMaxSize()) {
            selectPhoto.add(path);
        }
        notifyDataSetChanged();
        onCallBack.OnClickPhoto(selectPhoto);
    }

    public interface OnCallBack {
        void OnClickCamera(List<String> photoSelected);

        void OnClickPhoto(List<String> photoSelected);
    }
}
