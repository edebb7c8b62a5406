/*
 * Orders PhotoInfo items ascending, either by their time field or by name, with the mode fixed at
 * construction.
 */
package com.yancy.gallerypick.bean;

import java.util.Comparator;

public class PhotoInfoComparator implements Comparator<PhotoInfo> {

    public enum SORT_MODE {
        BY_DATE,
        BY_NAME
    }

    private SORT_MODE sortMode = SORT_MODE.BY_DATE;

    public PhotoInfoComparator(SORT_MODE mode) {
        this.sortMode = mode;
    }

    @Override
    public int compare(PhotoInfo dir1, PhotoInfo dir2) {
        // With a null mode neither branch runs, so every pair compares equal.
        int rt = 0;

        if (sortMode == SORT_MODE.BY_DATE) {
            // Comparing rather than subtracting keeps the sign correct whatever the size of the
            // time values.
            if (dir1.time > dir2.time) rt = 1;
            else if (dir1.time < dir2.time) rt = -1;
            else rt = 0;
        } else if (sortMode == SORT_MODE.BY_NAME) {
            rt = dir1.name.compareTo(dir2.name);
        }
        return rt;
    }
}
