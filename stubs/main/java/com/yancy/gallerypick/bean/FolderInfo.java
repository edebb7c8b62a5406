/*
 * Stand-in for GalleryPick (com.yancy.gallerypick), which no registry serves: the parts this
 * app's GalleryPickerActivity uses, written from their callers.
 */
package com.yancy.gallerypick.bean;

import java.util.List;

/**
 * A folder of photos; folders are equal when their paths are.
 */
public class FolderInfo {
    public String name;
    public String path;
    public PhotoInfo coverInfo;
    public List<PhotoInfo> photoInfoList;

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderInfo && path != null && path.equals(((FolderInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
