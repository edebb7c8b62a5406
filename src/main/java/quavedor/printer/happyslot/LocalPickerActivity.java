/*
 * Hosts the local image picker. On first creation it places the gallery grid fragment in the
 * picker container and passes on the title it got from the launching intent. On API 21 and above
 * it also colors the status bar. The preview fragment later replaces the grid in the same
 * container. The nested callback interface is how both fragments report the outcome of a pick.
 */
package quavedor.printer.happyslot;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

/**
 * Local Image Picker Activity
 */

public class LocalPickerActivity extends BaseActivity {
    private static final String TAG = "LocalPickerActivity";
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_picker);
        setupAppBar(); //for api 21 contains StatusBar
        mTitle = getIntent().getStringExtra(LocalPicker.EXTRA_ARGUMENT_TITLE);
        if (savedInstanceState != null) {
            // After a configuration change the restored fragments are already in the container.
            return;
        }

        LocalGalleryFragment localPickerFragment = new LocalGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LocalPicker.EXTRA_ARGUMENT_TITLE, mTitle);
        localPickerFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frag_local_picker, localPickerFragment, "frag_local_gallery");
        fragmentTransaction.commit();
    }

    void setupAppBar() {
        // Uses uCrop's status bar color so this screen matches the crop screen.
        setStatusBarColor(ContextCompat.getColor(this, R.color.ucrop_color_statusbar));
    }

    /**
     * set StatusBar Color
     *
     * @param color color
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(@ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                // This flag is required for setStatusBarColor to take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        }
    }

    /**
     * Registered on LocalPicker before start and read by both fragments. onSuccess gets an image
     * path or crop output URI, onFailed gets a crop error message, and onCancel fires when the
     * preview's back button has no grid to return to.
     */
    public interface LocalPickerEventCallback {
        void onSuccess(String resultPath);

        void onFailed(String errMsg);

        void onCancel();
    }
}
