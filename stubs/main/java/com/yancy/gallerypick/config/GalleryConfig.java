/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.config;

import com.yancy.gallerypick.activity.GalleryPickerCallback;
import com.yancy.gallerypick.bean.PhotoInfoComparator;
import com.yancy.gallerypick.loader.ImageLoader;

import java.util.ArrayList;

/**
 * The picker's settings. getBuilder() edits this same config, so a change built through it is
 * read back at once.
 */
public class GalleryConfig {
    private final Builder builder;
    private ImageLoader imageLoader;
    private GalleryPickerCallback pickEventCallBack;
    /**
     * This stub's Builder has no methods for the path list, the maximum, the save path or the span
     * values, so they always keep these values, while GalleryPick's Builder can set at least the
     * maximum, the file path and the path list.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    private boolean multiSelect = false;
    private int maxSize = 9;
    private boolean crop = false;
    private String provider;
    private String savePath = "/Gallery/Pictures";
    private int spanCount = 3;
    private int spanSpace = 2;
    private PhotoInfoComparator.SORT_MODE sortMode = PhotoInfoComparator.SORT_MODE.BY_DATE;
    private String lastFolderPath = "";

    private GalleryConfig(Builder builder) {
        this.builder = builder;
    }

    public Builder getBuilder() {
        return builder;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public GalleryPickerCallback getPickEventCallBack() {
        return pickEventCallBack;
    }

    public ArrayList<String> getPathList() {
        return pathList;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isCrop() {
        return crop;
    }

    public String getProvider() {
        return provider;
    }

    public String getSavePath() {
        return savePath;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public int getSpanSpace() {
        return spanSpace;
    }

    public PhotoInfoComparator.SORT_MODE getSortMode() {
        return sortMode;
    }

    public String getLastFolderPath() {
        return lastFolderPath;
    }

    public static class Builder {
        private final GalleryConfig config = new GalleryConfig(this);

        public Builder imageLoader(ImageLoader imageLoader) {
            config.imageLoader = imageLoader;
            return this;
        }

        public Builder pickEventCallBack(GalleryPickerCallback callBack) {
            config.pickEventCallBack = callBack;
            return this;
        }

        public Builder multiSelect(boolean multiSelect) {
            config.multiSelect = multiSelect;
            return this;
        }

        public Builder crop(boolean crop) {
            config.crop = crop;
            return this;
        }

        public Builder provider(String provider) {
            config.provider = provider;
            return this;
        }

        public Builder sortMode(PhotoInfoComparator.SORT_MODE sortMode) {
            config.sortMode = sortMode;
            return this;
        }

        public Builder lastFolderPath(String lastFolderPath) {
            config.lastFolderPath = lastFolderPath;
            return this;
        }

        public GalleryConfig build() {
            return config;
        }
    }
}
