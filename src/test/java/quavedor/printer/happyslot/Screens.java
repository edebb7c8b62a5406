package quavedor.printer.happyslot;

import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import quavedor.printer.standin.Host;

import static org.junit.Assert.fail;

/**
 * Opens the settings and clicks their entries as a user does.
 */
final class Screens {
    private Screens() {
    }

    static ActivityController<SettingsActivity> openSettings() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Host.runFor(10);
        return settings;
    }

    static Fragment shown(SettingsActivity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the row of the preference key on the screen shown, and lets the app act on it. */
    static void click(SettingsActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) shown(activity);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == fragment.findPreference(key)) {
                screen.onItemClick(null, null, i, i);
                Host.runFor(10);
                return;
            }
        }
        fail("no row " + key);
    }
}
