/*
 * Lists the image files in the assets' wheels folder once, in the constructor, and shows them as a
 * RecyclerView grid. Each cell's height comes from the screen width and the gallery span count.
 * Binding loads the cell's asset URI through the given ImageLoader and ties a click to the
 * listener, if one is set. A folder that can't be listed leaves the grid empty.
 */
package quavedor.printer.happyslot.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.yancy.gallerypick.loader.ImageLoader;
import com.yancy.gallerypick.utils.ScreenUtils;
import com.yancy.gallerypick.widget.GalleryImageView;

import java.io.IOException;

import quavedor.printer.happyslot.R;

/**
 * The grid of the app's built-in wheel images, the files of assets/wheels, each given as
 * file:///android_asset/wheels/name.
 */
public class LocalImageAdapter extends RecyclerView.Adapter<LocalImageAdapter.ViewHolder> {
    private static final String TAG = "LocalImageAdapter";
    private static final String ASSET_FOLDER = "wheels";
    private final Activity mActivity;
    private final ImageLoader mImageLoader;
    /**
     * Starts empty so that getItemCount returns 0, rather than failing, when the assets can't be
     * listed.
     */
    private String[] mImageNames = new String[0];
    private onItemClickListener mListener;

    public LocalImageAdapter(Activity activity, ImageLoader imageLoader) {
        mActivity = activity;
        mImageLoader = imageLoader;
        try {
            // These are bare file names relative to the folder; onBindViewHolder builds the full
            // URI from them.
            mImageNames = activity.getAssets().list(ASSET_FOLDER);
        } catch (IOException e) {
            Log.e(TAG, "no built-in images");
        }
    }

    /**
     * The listener is read when a click happens, not at bind time, so it can be set after binding;
     * while it is null, clicks do nothing.
     */
    public void setOnItemClickListener(onItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // size is one column's width, and the cell height is two thirds of it. For example, 1080
        // px with a span count of 3 gives size 360 and a height of 240.
        int size = ScreenUtils.getScreenWidth(mActivity) / mActivity.getResources().getInteger(R.integer.gallery_span_count);
        GalleryImageView image = new GalleryImageView(mActivity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                size * 2 / 3));
        return new ViewHolder(image);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String path = "file:///android_asset/" + ASSET_FOLDER + "/" + mImageNames[position];
        int height = holder.image.getLayoutParams().height;
        // Asks for a 3:2 decode of the cell, 360 x 240 for a height of 240. This is about the
        // column width, give or take a pixel of integer rounding.
        mImageLoader.displayImage(mActivity, path, holder.image, height * 3 / 2, height);
        // A recycled holder gets a new listener on every bind, so the path it reports is always
        // that of its current position.
        holder.image.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(holder, path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mImageNames.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final GalleryImageView image;

        ViewHolder(GalleryImageView image) {
            super(image);
            this.image = image;
        }
    }

    public interface onItemClickListener {
        void onClick(ViewHolder holder, String imagePath);
    }
}
