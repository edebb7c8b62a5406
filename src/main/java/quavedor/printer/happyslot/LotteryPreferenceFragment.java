/*
 * Shows the lottery wheel settings screen from a preference XML and keeps each wheel preference's
 * icon in step with the image path stored for it. Each key in the prefs_lottery_keys array names a
 * preference whose level number follows the "lot_level" prefix. That number minus one indexes a
 * ten-slot list of soft references that caches the decoded icons. On start every icon is reloaded
 * through that cache, and when a preference changes the new image is decoded at once and replaces
 * the cached slot. File URIs are read from the app's assets or from local storage, with a bundled
 * drawable per level as the fallback, and the options menu offers Up navigation and a confirmed
 * restore of all wheels.
 */
package quavedor.printer.happyslot;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import quavedor.printer.happyslot.preference.LotteryPreference;
import quavedor.printer.util.AssetUriParser;

public class LotteryPreferenceFragment extends PreferenceFragment {

    private static final String TAG = "LotteryPreferenceFragment";

    /**
     * Set in onCreate and iterated by reloadAllWheelDraw and restoreDefaultAllWheels, so onCreate
     * must run before either of them; being static, it is shared by every instance and overwritten
     * by each onCreate.
     */
    protected static String[] prefsKeys;

    // 抽獎機的 ICON
    List<SoftReference<Drawable>> imageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //加入 Preference.xml
        addPreferencesFromResource(R.xml.pref_lottery);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

        // 初始化抽獎機 10 個 Image
        imageList = new ArrayList<SoftReference<Drawable>>(10);
        // Pre-filling the slots with empty references gives the list a size of 10, so set(level -
        // 1, ...) works for indexes 0 to 9; a list with only a capacity of 10 has size 0, and set
        // would throw IndexOutOfBoundsException.
        for (int i = 0; i < 10; i++) {
            imageList.add(new SoftReference<Drawable>(null));
        }

        // 圖片變更時更新抽獎機 Preference Icon
        prefsKeys = getActivity().getResources().getStringArray(R.array.prefs_lottery_keys);
        for(String key : prefsKeys ) {
            // Every key in the array must exist in pref_lottery, or findPreference returns null
            // and this call throws.
            findPreference(key).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only String values are accepted; returning false rejects the change, so it
                    // is not saved and the icon stays as it was.
                    if( newValue instanceof String ) {
                        String imagePath = String.valueOf(newValue);
                        // The level is the key's suffix after the prefix, e.g. "lot_level3" gives
                        // 3 and cache slot 2; a suffix that isn't a number throws, and one outside
                        // 1 to 10 makes the set below go out of range.
                        int level = Integer.parseInt( preference.getKey().substring("lot_level".length()) );

                        // Decoded directly rather than through loadCachedWheelDrawable, because
                        // the cached slot still holds the image for the previous path.
                        Drawable drawable = loadWheelDrawable(preference.getKey(), imagePath);
                        SoftReference<Drawable> ref = new SoftReference<Drawable>(drawable);
                        LotteryPreferenceFragment.this.imageList.set(level - 1, ref);
                        preference.setIcon(drawable);
                        return true;
                    }
                    return false;
                }
            });
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        reloadAllWheelDraw();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.frag_lottery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home ) {
            // Up button
            handleOptionsHomeKey(this);
            // The Up item is consumed here, while the restore item falls through to the superclass
            // result.
            return true;
        } else if( item.getItemId() == R.id.restore_all_slot ) {
            // 顯示回復預設轉盤 Dialog
            handleOptionsRestoreAllWheels();
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleOptionsRestoreAllWheels() {
        // Nothing is reset until the user presses OK; the cancel button only dismisses the dialog.
        new AlertDialog.Builder( getActivity() )
                .setTitle(R.string.settings_title_lottery_manager)
                .setMessage(R.string.msg_restore_all_wheels)
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 回復預設轉盤
                        restoreDefaultAllWheels();
                    }
                } )
                .setNegativeButton( android.R.string.cancel, null)
                .show();
    }

    /* Methods */
    Drawable loadDrawableFromResources(int drawableId) {
        // An id of 0, which findDrawableIdByKey returns for an unknown key, makes getDrawable
        // throw Resources.NotFoundException.
        return getActivity().getResources().getDrawable(drawableId);
    }

    /**
     * Returns null when the asset can't be opened, so loadWheelDrawable falls back to the bundled
     * icon; the stream is closed in finally on both paths.
     */
    Drawable loadDrawableFromAssets(String assetsPath) {
        InputStream is = null;
        try {
            is = getActivity().getAssets().open(assetsPath);
            return BitmapDrawable.createFromStream(is, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if( is != null ) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A missing file throws FileNotFoundException, which is an IOException, so it also ends in
     * null and the bundled fallback.
     */
    Drawable loadDrawableFromLocalFile(String path) {
        File file = new File(path);

        InputStream is = null;

        try {
            is = new FileInputStream(file);
            return BitmapDrawable.createFromStream(is, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if( is != null ) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Maps "lot_levelN" to the bundled icon for levels 1 to 10, e.g. "lot_level4" gives
     * ic_wheel_4tou; any other level, or a key without the prefix, gives 0. Because the number is
     * taken after the prefix's length, the key must start with the prefix for the parse to work.
     */
    int findDrawableIdByKey(String key) {
        int[] drawableIDs = {
                R.drawable.ic_wheel_1tou, R.drawable.ic_wheel_2tou, R.drawable.ic_wheel_3tou, R.drawable.ic_wheel_4tou,
                R.drawable.ic_wheel_5tou, R.drawable.ic_wheel_6tou, R.drawable.ic_wheel_7tou, R.drawable.ic_wheel_8tou,
                R.drawable.ic_wheel_9tou, R.drawable.ic_wheel_10tou
        };
        int id = 0;
        if( key.contains("lot_level")) {
            int lev = Integer.parseInt(key.substring("lot_level".length()));
            if( lev > 0 && lev <= drawableIDs.length ) {
                id = drawableIDs[ lev - 1 ];
            }
        }

        return id;
    }

    /**
     * Resolution order: a file URI pointing into assets loads from assets, and any other file URI
     * loads from its local path. An empty string, "default" (which parses with no scheme), any
     * other scheme, or a failed load all end with the bundled drawable for the key's level.
     */
    private Drawable loadWheelDrawable(String key, String uriString) {
        Drawable image = null;
        if( uriString != null && !TextUtils.isEmpty(uriString) ) {
            // 先把 String 轉成 URI
            Uri uri = Uri.parse(uriString);
            // 利用 Scheme 判斷是從哪個地方 Load
            String uriScheme = uri.getScheme();
            if( uriScheme != null && uriScheme.equals(ContentResolver.SCHEME_FILE) ) {
                // Uri is local file
                if( AssetUriParser.isAssetUri(uri) ) {
                    image = loadDrawableFromAssets(AssetUriParser.toAssetPath(uri));
                } else {
                    image = loadDrawableFromLocalFile(uri.getPath());
                }
            }
        }

        if( image == null ) {
            // Load drawable from drawable resources
            image = loadDrawableFromResources(findDrawableIdByKey(key));
        }
        return image;
    }

    //取出 Wheel Image
    Drawable loadCachedWheelDrawable(Preference pref, String imagePath) {
        // The cache is indexed by level only, not by path, so a changed path must replace the
        // slot, which onPreferenceChange does. A slot whose referent the garbage collector has
        // cleared under memory pressure is reloaded from the path and stored again.
        int level = Integer.parseInt(pref.getKey().substring("lot_level".length()));
        SoftReference<Drawable> softRef = imageList.get(level-1);
        Drawable image;
        if( softRef == null ) {
            // Load from disk or resources
            image = loadWheelDrawable(pref.getKey(), imagePath);
            softRef = new SoftReference<Drawable>(image);
            imageList.set(level-1, softRef);
        } else {
            image = softRef.get();
            if( image == null ) {
                // memory is insufficient
                image = loadWheelDrawable(pref.getKey(), imagePath);
                softRef = new SoftReference<Drawable>(image);
                imageList.set(level-1, softRef);
            }
        }
        return image;
    }

    /**
     * Runs from onStart so the icons match the stored values each time the screen is shown; an
     * unset key reads as "default", which resolves to the bundled icon.
     */
    private void reloadAllWheelDraw() {
        for(String key: prefsKeys) {
            Preference pref = findPreference( key );

            //get SharedPreferences value from Element(ex: lot_level1)
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
            String imagePath = sharedPref.getString(pref.getKey(), "default");
            Drawable drawable = loadCachedWheelDrawable(pref, imagePath);
            pref.setIcon(drawable);
        }
    }

    // 回復預設摳獎圖片
    private void restoreDefaultAllWheels() {
        // The cast requires each key's preference in pref_lottery to be a LotteryPreference,
        // otherwise it throws ClassCastException.
        for( String key : prefsKeys ) {
            LotteryPreference pref = (LotteryPreference) findPreference( key );
            // 把 Preference Value 設為預設值
            pref.restoreDefault();
        }
    }

    /**
     * 動作列 Home Button, Back 或者 Up 動作
     *
     * @param fragment 目前 Fragment 交給 fragment 動作去處理
     */
    protected static void handleOptionsHomeKey(Fragment fragment) {
        // Pops the fragment back stack when it has entries, otherwise lets the activity handle
        // Back; it is static so other fragments can pass themselves in.
        if( fragment == null ) return;

        FragmentManager fm = fragment.getFragmentManager();
        if( fm.getBackStackEntryCount() > 0 ) {
            fm.popBackStack();
        } else {
            fragment.getActivity().onBackPressed();
        }
    }
}
