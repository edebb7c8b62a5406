/*
 * Process-wide holder for the picker's event callback, which its fragments read when they are
 * created. start opens LocalPickerActivity with its title only if a callback has been registered.
 * Otherwise it logs and does nothing.
 */
package quavedor.printer.happyslot;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalPicker {
    private static final String TAG = "LocalPicker";
    private static LocalPicker picker;
    public static final String EXTRA_ARGUMENT_TITLE = "_title";
    public static final String EXTRA_RESULT_PATH = "_result_path";
    private LocalPickerActivity.LocalPickerEventCallback callback = null;

    /**
     * Lazily created and not synchronized. The same instance is read by the picker fragments, so
     * the callback set here is the one they use.
     */
    public static LocalPicker getInstance() {
        if (picker == null) {
            picker = new LocalPicker();
        }
        return picker;
    }

    public void start(Context context) {
        if (!checkConfigs()) {
            return;
        }
        Intent mGalleryIntent = new Intent(context, LocalPickerActivity.class);
        // The title is the app's string for picking from the system, passed to the activity and
        // then on to the gallery fragment.
        mGalleryIntent.putExtra(EXTRA_ARGUMENT_TITLE, context.getString(R.string.settings_btn_from_system));
        context.startActivity(mGalleryIntent);
    }

    public void setCallback(LocalPickerActivity.LocalPickerEventCallback callback) {
        this.callback = callback;
    }

    public LocalPickerActivity.LocalPickerEventCallback getCallback() {
        return callback;
    }

    /**
     * check params
     *
     * @return true if the callback is set
     */
    private boolean checkConfigs() {
        // Only called from start, after getInstance has created picker, so picker is not null
        // here.
        if (picker.callback == null) {
            Log.e(TAG, "LocalPickerCallback not set");
            return false;
        }
        return true;
    }
}
