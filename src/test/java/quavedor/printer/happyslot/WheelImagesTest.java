/*
 * Tests how the wheel images are chosen from built-in pictures or from device photos, restored to
 * defaults, and shown on the slot wheels. MediaRows, registered under MediaStore.AUTHORITY in
 * setUp, serves three photo rows to the gallery picker. setUp also opens the settings and the
 * wheel-image screen, so every test starts on LotteryPreferenceFragment. pickSource clicks a level
 * and picks item 0 or 1 of its dialog. The tests then build LocalPickerActivity or
 * GalleryPickerActivity from the intent it returns and check the default shared preferences, the
 * preference icons and MainActivity's wheels.
 */
package quavedor.printer.happyslot;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.yalantis.ucrop.UCrop;
import com.yancy.gallerypick.activity.GalleryPickerActivity;
import com.yancy.gallerypick.widget.FoldersPopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;
import quavedor.printer.standin.Host;
import quavedor.printer.util.AssetUriParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking the wheel images, restoring them and seeing them on the wheels.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelImagesTest {
    /**
     * Opened fresh in each setUp and left on the wheel-image screen.
     */
    private ActivityController<SettingsActivity> settings;
    /**
     * Default shared preferences, where each level key holds its image URI or "default".
     */
    private SharedPreferences prefs;

    /** The device's photos, as the MediaStore gives their JPEG rows: the host's part. */
    public static class MediaRows extends ContentProvider {
        /**
         * Each row holds a path, a display name and a numeric string that orders the rows when
         * they are not sorted by name.
         */
        static final String[][] ROWS = {
                {"/sdcard/DCIM/Camera/c.jpg", "c.jpg", "300"},
                {"/sdcard/Pictures/b.jpg", "b.jpg", "200"},
                {"/sdcard/DCIM/Camera/a.jpg", "a.jpg", "100"},
        };

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as started.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String[]> rows = new ArrayList<>(Arrays.asList(ROWS));
            // Any sort order not beginning with the display-name column falls back to the third
            // column, newest first.
            boolean byName = sortOrder.startsWith(MediaStore.Images.Media.DISPLAY_NAME);
            // By name, the order is a, b, c; otherwise y[2].compareTo(x[2]) gives 300, 200, 100,
            // that is c, b, a. Comparing the strings works only because all three have three
            // digits.
            rows.sort((x, y) -> byName ? x[1].compareTo(y[1]) : y[2].compareTo(x[2]));
            // Columns follow the caller's projection, so each row's eight values must match it in
            // count and order, or MatrixCursor.addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(new Object[]{row[0], row[1], Long.parseLong(row[2]), 1, 1000, "image/jpeg", 90, 60});
            }
            return cursor;
        }

        /**
         * The gallery only queries, so the remaining operations report nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Host.newProcess();
        // Media queries made by the pickers resolve to MediaRows instead of a real media store.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        settings = Screens.openSettings();
        // Every test starts on the wheel-image screen.
        Screens.click(settings.get(), "settings_lottery");
    }

    private LotteryPreferenceFragment wheelScreen() {
        return (LotteryPreferenceFragment) Screens.shown(settings.get());
    }

    private int iconResource(String key) {
        // Tells a default icon from a picked one by the drawable's source resource id.
        return shadowOf(wheelScreen().findPreference(key).getIcon()).getCreatedFromResId();
    }

    /** Clicks a level and picks one of the two sources it offers; returns the screen it opens. */
    private Intent pickSource(String key, int source) {
        // After the level row is clicked, its dialog offers item 0 for built-in pictures and item
        // 1 for the device gallery.
        Screens.click(settings.get(), key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Host.runFor(10);
        // Robolectric only records started activities, so the caller builds the picker itself from
        // this intent.
        return shadowOf(settings.get()).getNextStartedActivity();
    }

    private static void clickItem(RecyclerView list, int position) {
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.runFor(10);
    }

    private GalleryPickerActivity openGallery(String key) {
        GalleryPickerActivity gallery = Robolectric.buildActivity(GalleryPickerActivity.class,
                pickSource(key, 1)).setup().get();
        RecyclerView grid = gallery.findViewById(com.yancy.gallerypick.R.id.rvGalleryImage);
        // Returns only after the grid lists more than one item, so callers see the photo rows
        // already loaded.
        assertTrue(Host.runUntil(() -> grid.getAdapter().getItemCount() > 1));
        return gallery;
    }

    private String folderLabel(GalleryPickerActivity gallery) {
        return ((TextView) gallery.findViewById(com.yancy.gallerypick.R.id.tvGalleryFolder)).getText().toString();
    }

    @Test
    public void builtInImageIsStoredShownOnTheWheelsAndRestored() {
        // Ten preferences, one per wheel level.
        assertEquals(10, wheelScreen().getPreferenceScreen().getPreferenceCount());
        assertEquals(R.drawable.ic_wheel_2tou, iconResource("lot_level2"));

        ActivityController<LocalPickerActivity> picker = Robolectric.buildActivity(LocalPickerActivity.class,
                pickSource("lot_level2", 0)).setup();
        // Recreating must not stack a second picker fragment into frag_local_picker, which the
        // child count of 1 below checks.
        picker.recreate();
        Host.runFor(10);
        assertEquals("one grid after a rotation", 1,
                ((ViewGroup) picker.get().findViewById(R.id.frag_local_picker)).getChildCount());
        RecyclerView grid = picker.get().findViewById(R.id.rvLocalImage);
        assertEquals(4, grid.getAdapter().getItemCount());
        clickItem(grid, 1);
        ImageView cell = (ImageView) grid.findViewHolderForAdapterPosition(0).itemView;
        // Glide shows its placeholder until the picture is decoded, and keeps it when decoding fails.
        assertTrue(Host.runUntil(() -> cell.getDrawable() instanceof TransitionDrawable));
        // Layer 1 of the transition is the decoded picture, so the cell holds a real bitmap and
        // not only the placeholder.
        assertTrue(((TransitionDrawable) cell.getDrawable()).getDrawable(1) instanceof GlideBitmapDrawable);
        // Back must leave the level unchanged, so the preference still reads its "default"
        // fallback.
        picker.get().findViewById(R.id.ivBack).performClick();
        Host.runFor(10);
        assertEquals("default", prefs.getString("lot_level2", "default"));
        clickItem(grid, 1);
        picker.get().findViewById(R.id.ivDone).performClick();
        assertTrue(picker.get().isFinishing());
        String chosen = prefs.getString("lot_level2", "default");
        assertTrue(chosen, chosen.startsWith("file:///android_asset/wheels/"));
        assertNotEquals(R.drawable.ic_wheel_2tou, iconResource("lot_level2"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WheelView wheel = main.get().findViewById(R.id.slot_1);
        FrameLayout parent = new FrameLayout(main.get());
        // Adapter index is the level minus one: index 1 shows the changed level 2 and index 9
        // keeps level 10's built-in drawable.
        ImageView level2 = (ImageView) wheel.getViewAdapter().getItem(1, null, parent);
        ImageView level10 = (ImageView) wheel.getViewAdapter().getItem(9, null, parent);
        assertNotEquals(R.drawable.ic_wheel_2tou, shadowOf(level2.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_wheel_10tou, shadowOf(level10.getDrawable()).getCreatedFromResId());
        main.pause().stop().destroy();

        // Restoring all levels asks for confirmation first; the positive button writes "default"
        // back and the icon returns to its built-in drawable.
        wheelScreen().onOptionsItemSelected(new RoboMenuItem(R.id.restore_all_slot));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(10);
        assertEquals("default", prefs.getString("lot_level2", ""));
        assertEquals(R.drawable.ic_wheel_2tou, iconResource("lot_level2"));
    }

    @Test
    public void devicePhotoIsPickedFromAFolderCroppedAndStored() throws Exception {
        GalleryPickerActivity gallery = openGallery("lot_level3");
        RecyclerView grid = gallery.findViewById(com.yancy.gallerypick.R.id.rvGalleryImage);
        // Four grid items for the three provider rows in the all-photos view.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(gallery.getString(com.yancy.gallerypick.R.string.gallery_all_folder), folderLabel(gallery));

        // Sorting by name, then picking folder row 1, narrows the grid to the Camera folder.
        shadowOf(gallery).clickMenuItem(com.yancy.gallerypick.R.id.menu_sort_by_name);
        gallery.findViewById(com.yancy.gallerypick.R.id.tvGalleryFolder).performClick();
        // The folder list lives in a popup window that the activity keeps only in a private field,
        // so it is read by reflection.
        FoldersPopupWindow folders = ReflectionHelpers.getField(gallery, "foldersPopupWindow");
        clickItem((RecyclerView) folders.getContentView(), 1);
        // Three items once only the two Camera photos are left.
        assertTrue(Host.runUntil(() -> grid.getAdapter().getItemCount() == 3));
        assertEquals("Camera", folderLabel(gallery));

        clickItem(grid, 1);
        ShadowActivity.IntentForResult crop = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // By name, the folder's first photo is a.jpg, though it is the folder's older one.
        assertEquals("/sdcard/DCIM/Camera/a.jpg", crop.intent.<Uri>getParcelableExtra(UCrop.EXTRA_INPUT_URI).getPath());
        // What uCrop writes: the cropped image at the output it was given.
        File cropped = new File(crop.intent.<Uri>getParcelableExtra(UCrop.EXTRA_OUTPUT_URI).getPath());
        // Writes a 90 by 60 JPEG to the output URI, as uCrop would before returning.
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A successful crop finishes the gallery and stores the cropped file's URI under the level
        // key.
        shadowOf(gallery).receiveResult(crop.intent, GalleryPickerActivity.RESULT_OK, new Intent());
        assertTrue(gallery.isFinishing());
        assertEquals(Uri.fromFile(cropped).toString(), prefs.getString("lot_level3", ""));
        // The chosen sort order is saved as well.
        assertEquals("BY_NAME", prefs.getString("sort_mode", ""));

        // Reopening lands in the last folder, Camera, again, with the same three items.
        GalleryPickerActivity again = openGallery("lot_level3");
        assertEquals("Camera", folderLabel(again));
        assertEquals(3, ((RecyclerView) again.findViewById(com.yancy.gallerypick.R.id.rvGalleryImage))
                .getAdapter().getItemCount());
    }

    @Test
    public void galleryShowsAllPhotosWhenTheLastFolderIsGone() {
        // Points the remembered folder at a path no provider row lies in.
        prefs.edit().putString("last_folder_path", "/sdcard/Gone").commit();
        GalleryPickerActivity gallery = openGallery("lot_level1");
        assertEquals(gallery.getString(com.yancy.gallerypick.R.string.gallery_all_folder), folderLabel(gallery));
        // With no match, the picker falls back to all photos: the all-folder label and four items.
        assertEquals(4, ((RecyclerView) gallery.findViewById(com.yancy.gallerypick.R.id.rvGalleryImage))
                .getAdapter().getItemCount());
    }

    @Test
    public void assetUrisAreToldFromFileUris() {
        Uri asset = Uri.parse("file:///android_asset/wheels/cyan.png");
        // For a URI to count as an asset it needs the file scheme and a path under
        // /android_asset/; toAssetPath then drops that prefix, giving wheels/cyan.png.
        assertTrue(AssetUriParser.isAssetUri(asset));
        assertEquals("wheels/cyan.png", AssetUriParser.toAssetPath(asset));
        // Neither a file whose name merely contains android_asset nor a content URI with
        // android_asset as its authority counts as an asset.
        assertFalse(AssetUriParser.isAssetUri(Uri.parse("file:///sdcard/android_asset.png")));
        assertFalse(AssetUriParser.isAssetUri(Uri.parse("content://android_asset/wheels/cyan.png")));
    }
}
