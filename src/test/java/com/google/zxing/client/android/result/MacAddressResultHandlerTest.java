package com.google.zxing.client.android.result;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import quavedor.printer.happyslot.R;
import quavedor.printer.standin.Host;
import quavedor.printer.standin.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10: a scanned printer address connects through BTConnectDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MacAddressResultHandlerTest {
    private Activity activity;
    private StandInPrinter printer;

    @Before
    public void setUp() {
        Host.newProcess();
        printer = new StandInPrinter(StandInPrinter.NAME, Host.PRINTER_ADDRESS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As the scanner's result dispatch makes a handler for a scan. */
    private MacAddressResultHandler scanned(String text) {
        Result raw = new Result(text, null, null, BarcodeFormat.QR_CODE);
        return new MacAddressResultHandler(activity, ResultParser.parseResult(raw), raw);
    }

    @Test
    public void theButtonConnectsToTheScannedAddressAndSavesIt() {
        MacAddressResultHandler handler = scanned("001122AABBCC");
        assertEquals(1, handler.getButtonCount());
        assertEquals(R.string.button_bluetooth, handler.getButtonText(0));
        handler.handleButtonPress(0);
        Host.runFor(10);
        assertEquals(activity.getString(R.string.title_connect_bluetooth) + Host.PRINTER_ADDRESS,
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertTrue(Host.runUntil(activity::isFinishing));
        assertEquals(1, printer.getConnects());
        assertEquals(Host.PRINTER_ADDRESS,
                PreferenceManager.getDefaultSharedPreferences(activity).getString("printer_address", ""));
    }

    @Test
    public void anEmptyScanOpensNothing() {
        scanned("").handleButtonPress(0);
        Host.runFor(10);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
