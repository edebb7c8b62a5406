/*
 * Drives the settings from the slot screen through to the saved result with Robolectric. It covers
 * the permission gate behind the logo, general preferences that a fresh MainActivity reads back,
 * the sound-off path, the Bluetooth printer search and choice, a declined Bluetooth request and
 * the library list. Each test begins from Host.newProcess in setUp. Settings screens are opened
 * and clicked through Screens, and asynchronous work is awaited with Host.runUntil or Host.runFor
 * rather than fixed assertions.
 */
package quavedor.printer.happyslot;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import quavedor.printer.happyslot.data.PrinterBTInfo;
import quavedor.printer.standin.Host;
import quavedor.printer.standin.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings, from the slot screen's settings button on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set only by startMain; JUnit builds a new test instance per test, so it stays null in tests
     * that only open the settings.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.newProcess();
    }

    @After
    public void tearDown() {
        // Tests that never start the slot screen leave main null and have nothing to shut down.
        if (main != null) {
            // Walks the activity down through pause, stop and destroy in lifecycle order so its
            // teardown callbacks run before the next test's setUp.
            main.pause().stop().destroy();
        }
    }

    private MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /**
     * Reads BellHelper's private soundPool field by reflection; it can be null, which the
     * sound-off test relies on to prove no pool was ever built.
     */
    private SoundPool soundPool() {
        return ReflectionHelpers.getField(BellHelper.getInstance(RuntimeEnvironment.getApplication()), "soundPool");
    }

    @Test
    public void settingsOpenOnlyOnceThePermissionsAreGranted() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.ivLogo).performClick();
        // The logo click first shows up as a permission request, recorded by Robolectric as a
        // started intent with the request-permissions action; reading it here also consumes it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Four results with only the first denied: a single denial must be enough to keep the
        // settings closed.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The permission intent was already consumed above, so null means nothing new, in
        // particular no SettingsActivity, was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Grants the permissions on the host side as well, before the second callback.
        Host.grantSettingsPermissions();
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every requested
        // permission reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void generalSettingsChangeTheSlotScreen() {
        StandInPrinter printer = Host.savedPrinter();
        ActivityController<SettingsActivity> settings = Screens.openSettings();
        PreferenceFragment general = (PreferenceFragment) Screens.shown(settings.get());
        ((ListPreference) general.findPreference("setting_background")).setValue("2");
        ((SwitchPreference) general.findPreference("switch_logo_handler")).setChecked(true);
        ((SwitchPreference) general.findPreference("switch_logo_settings")).setChecked(false);
        ((SwitchPreference) general.findPreference("sound_effects_wheel_stop")).setChecked(true);
        // The settings are fully destroyed before MainActivity starts, so the slot screen can only
        // see the values through the stored preferences.
        settings.pause().stop().destroy();

        MainActivity activity = startMain();
        // Entry 2 of the colour array is the one selected by the ListPreference value "2" set
        // above.
        int red = RuntimeEnvironment.getApplication().getResources()
                .getIntArray(R.array.preferences_background_colors)[2];
        assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.slot_main_bg).getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivMotorBike).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivBottomLogo).getVisibility());
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.btn_start).isEnabled()));
        // A draw whose first argument is false is shown as a loss, as SlotScreenTest's loss test
        // shows.
        printer.addDraw(false, 0, 5, true, 0);
        activity.findViewById(R.id.btn_start).performClick();
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.bingo_pic).getVisibility() == View.VISIBLE));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.wheel_start));
        // Three wheel_stop playbacks, one per wheel, because sound_effects_wheel_stop was switched
        // on; it is off by default.
        assertEquals(3, shadowOf(soundPool()).getResourcePlaybacks(R.raw.wheel_stop).size());
    }

    @Test
    public void soundEffectsOffPlayNothingAndStartStaysUsable() {
        Host.savedPrinter();
        // Committed before MainActivity starts so the setting is read at launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sound_effects", false).commit();
        MainActivity activity = startMain();
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.btn_start).isEnabled()));
        activity.findViewById(R.id.btn_start).performClick();
        // With sound effects off, even a start click leaves BellHelper without any SoundPool.
        assertNull(soundPool());
    }

    @Test
    public void printerSearchListsPrintersAndConnectsTheOneTapped() {
        MainActivity activity = startMain();
        StandInPrinter printer = new StandInPrinter(StandInPrinter.NAME, Host.PRINTER_ADDRESS);
        // A second Bluetooth device whose name differs from the printer name; it must never reach
        // the list.
        new StandInPrinter("A PHONE", "00:11:22:33:44:55");
        ActivityController<SettingsActivity> settings = Screens.openSettings();
        Screens.click(settings.get(), "settings_printer");
        PrinterListFragment list = (PrinterListFragment) Screens.shown(settings.get());
        assertTrue(Host.runUntil(() -> list.getListAdapter().getCount() > 0));
        // Broadcasts the already listed printer again; the count staying at 1 shows a repeated
        // address adds no row.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer.getDevice()));
        Host.runFor(100);
        assertEquals(1, list.getListAdapter().getCount());
        // A further device with the printer name but a new address, found only by the search
        // started from the menu below.
        new StandInPrinter(StandInPrinter.NAME, "00:11:22:AA:BB:CD");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.search_printer));
        assertTrue(Host.runUntil(() -> list.getListAdapter().getCount() == 2));

        // The two rows must survive the activity being recreated, as on a rotation.
        settings.recreate();
        PrinterListFragment rotated = (PrinterListFragment) Screens.shown(settings.get());
        assertEquals(2, rotated.getListAdapter().getCount());
        Host.runFor(100);

        ListView rows = rotated.getListView();
        String tapped = ((PrinterBTInfo) rows.getItemAtPosition(0)).getAddress();
        // Tapping a row stores that printer's address as printer_address and finishes
        // SettingsActivity.
        rows.performItemClick(rows, 0, 0);
        assertTrue(Host.runUntil(() -> settings.get().isFinishing()));
        assertEquals(tapped, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("printer_address", ""));

        // Pausing and resuming the slot screen makes it act on the new address until start becomes
        // enabled.
        main.pause().resume();
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.btn_start).isEnabled()));
    }

    @Test
    public void decliningBluetoothEndsTheSearchWithAMessage() {
        // With the adapter off, the printer search first asks the user to enable Bluetooth through
        // an activity for result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<SettingsActivity> settings = Screens.openSettings();
        Screens.click(settings.get(), "settings_printer");
        ShadowActivity shadow = shadowOf(settings.get());
        assertTrue(Host.runUntil(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Answers that request with RESULT_CANCELED, as if the user declined.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        String deny = settings.get().getString(R.string.msg_permission_deny);
        assertTrue(Host.runUntil(() -> deny.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void libraryListShowsItsRows() {
        ActivityController<SettingsActivity> settings = Screens.openSettings();
        Screens.click(settings.get(), "settings_libraries");
        LibVersionListFragment libs = (LibVersionListFragment) Screens.shown(settings.get());
        // The library screen lists five rows.
        assertEquals(5, libs.getListAdapter().getCount());
        // Up navigation must return to the general preference screen rather than close the
        // settings.
        settings.get().onSupportNavigateUp();
        Host.runFor(10);
        assertTrue(Screens.shown(settings.get()) instanceof SettingsActivity.GeneralPreferenceFragment);
    }
}
