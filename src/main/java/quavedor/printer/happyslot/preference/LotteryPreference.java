/*
 * Stores one image choice as a string under the preference's key. A click opens a two-item dialog:
 * the first item picks a built-in image through LocalPicker, the second picks a device photo
 * through GalleryPick with single select and cropping. Both pickers' success callbacks go through
 * storeImagePath, which turns a plain path into a URI string. Every write passes
 * callChangeListener first, so a listener that returns false keeps the old value. Failures show a
 * short Toast, and cancels store nothing. Because pickFromGallery casts the context to Activity,
 * the preference has to be shown within an activity.
 */
package quavedor.printer.happyslot.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Toast;

import com.yancy.gallerypick.activity.GalleryPickerCallback;
import com.yancy.gallerypick.bean.PhotoInfoComparator;
import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.loader.GlideImageLoader;

import java.io.File;
import java.util.List;

import quavedor.printer.happyslot.LocalPicker;
import quavedor.printer.happyslot.LocalPickerActivity;
import quavedor.printer.happyslot.R;

/**
 * The image of one wheel level. A click offers the built-in images and the device's photos; the
 * image picked is stored as a file: URI string, "default" for the built-in one.
 */
public class LotteryPreference extends Preference {
    /**
     * This value has no URI scheme, so SlotMachineAdapter finds no file: scheme in it and uses the
     * built-in drawable.
     */
    private static final String DEFAULT_IMAGE = "default";

    public LotteryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(new CharSequence[]{
                        getContext().getText(R.string.settings_btn_from_system),
                        getContext().getText(R.string.settings_btn_from_gallery)
                }, (dialog, which) -> {
                    // which is the index of the tapped item: 0 for the first (system) entry; any
                    // other index opens the gallery.
                    if (which == 0) {
                        pickFromSystem();
                    } else {
                        pickFromGallery();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void restoreDefault() {
        storeImage(DEFAULT_IMAGE);
    }

    private void storeImage(String value) {
        // callChangeListener returns true when no listener is set, so the value is then always
        // persisted.
        if (callChangeListener(value)) {
            persistString(value);
        }
    }

    /**
     * A plain file path becomes a file: URI; a URI is kept as it is.
     */
    private void storeImagePath(String path) {
        storeImage(Uri.parse(path).getScheme() != null ? path : Uri.fromFile(new File(path)).toString());
    }

    private void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void pickFromSystem() {
        LocalPicker picker = LocalPicker.getInstance();
        // The callback is set before start, so it is in place when the picker reports.
        picker.setCallback(new LocalPickerActivity.LocalPickerEventCallback() {
            @Override
            public void onSuccess(String resultPath) {
                storeImagePath(resultPath);
            }

            @Override
            public void onFailed(String errMsg) {
                showError(errMsg);
            }

            // Left empty: a cancel keeps whatever image is already stored.
            @Override
            public void onCancel() {
            }
        });
        picker.start(getContext());
    }

    /**
     * The gallery opens on the folder and sort order it was left with.
     */
    private void pickFromGallery() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored sort_mode has to be the name of a SORT_MODE constant, since Enum.valueOf
        // throws on any other string; BY_DATE applies when none is stored.
        GalleryConfig config = new GalleryConfig.Builder()
                .imageLoader(new GlideImageLoader())
                .pickEventCallBack(new GalleryPickerCallback() {
                    @Override
                    public void onSuccess(List<String> list) {
                        // Only the first path is stored, which matches the multiSelect(false) set
                        // below.
                        storeImagePath(list.get(0));
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        showError(throwable.getLocalizedMessage());
                    }
                })
                .provider(getContext().getPackageName() + ".fileprovider")
                .multiSelect(false)
                .crop(true)
                .sortMode(PhotoInfoComparator.SORT_MODE.valueOf(prefs.getString("sort_mode",
                        PhotoInfoComparator.SORT_MODE.BY_DATE.name())))
                .lastFolderPath(prefs.getString("last_folder_path", ""))
                .build();
        // This cast throws ClassCastException if the preference was inflated with a context that
        // isn't an Activity.
        GalleryPick.getInstance().setGalleryConfig(config).open((Activity) getContext());
    }
}
