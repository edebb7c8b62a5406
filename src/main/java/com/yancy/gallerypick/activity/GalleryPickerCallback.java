/*
 * Receives the picker's outcome: selected paths, a cancellation or an error.
 */
package com.yancy.gallerypick.activity;

import java.util.List;

public interface GalleryPickerCallback {
    void onSuccess(List<String> list);
    void onCancel();
    void onError(Throwable throwable);
}
