/*
 * Host part of running the app under Robolectric: what a device does by itself and Robolectric
 * leaves to the caller, such as letting time pass for the app's threads.
 */
package quavedor.printer.standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static final String PRINTER_ADDRESS = "00:11:22:AA:BB:CC";

    private Host() {
    }

    /**
     * A new process: the app's singletons from an earlier run in this sandbox are dropped,
     * Bluetooth is on, and no printer is in reach.
     */
    public static void newProcess() {
        for (String singleton : new String[]{"quavedor.comm.CommManager#instance",
                "quavedor.printer.happyslot.BellHelper#impl",
                "quavedor.printer.happyslot.LocalPicker#picker",
                "com.yancy.gallerypick.config.GalleryPick#galleryPick",
                "android.arch.lifecycle.ViewModelProvider$AndroidViewModelFactory#sInstance"}) {
            String[] parts = singleton.split("#");
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(
                    Host.class.getClassLoader(), parts[0]), parts[1], null);
        }
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(),
                "quavedor.printer.happyslot.MainActivity"), "stepCount", 0);
        StandInPrinter.clearAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The printer the app was set up with: in reach, paired, and its address saved. */
    public static StandInPrinter savedPrinter() {
        StandInPrinter printer = new StandInPrinter(StandInPrinter.NAME, PRINTER_ADDRESS);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("printer_address", PRINTER_ADDRESS).commit();
        return printer;
    }

    public static void grantSettingsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Lets the app run, 10 ms of its clock at a time with real time for its threads, until done
     * holds; false if it does not within 30 s of real time.
     */
    public static boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Lets the app run for ms of its clock. */
    public static void runFor(long ms) {
        for (long i = 0; i < ms; i += 10) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
