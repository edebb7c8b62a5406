/*
 * Drives MacAddressResultHandler from a QR scan parsed on a Robolectric activity, with a
 * StandInPrinter registered at Host.PRINTER_ADDRESS. Each test presses the handler's button and
 * then advances work through Host. It then checks the latest dialog, toast, finishing state,
 * connect count or saved address. The cases are a scan that connects and saves, Bluetooth refused
 * while the connect asks to enable it, and an empty scan.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quavedor.printer.happyslot.R;
import quavedor.printer.standin.Host;
import quavedor.printer.standin.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scanned printer address connects through BTConnectDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MacAddressResultHandlerTest {
    private Activity activity;
    private StandInPrinter printer;

    @Before
    public void setUp() {
        // Called first in each test, before the printer and the activity are created.
        Host.newProcess();
        printer = new StandInPrinter(StandInPrinter.NAME, Host.PRINTER_ADDRESS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As the scanner's result dispatch makes a handler for a scan. */
    private MacAddressResultHandler scanned(String text) {
        // Raw bytes and result points are left null; ResultParser works from the text.
        Result raw = new Result(text, null, null, BarcodeFormat.QR_CODE);
        return new MacAddressResultHandler(activity, ResultParser.parseResult(raw), raw);
    }

    @Test
    public void theButtonConnectsToTheScannedAddressAndSavesIt() {
        // The test expects this unseparated hex to come out as Host.PRINTER_ADDRESS, both in the
        // dialog title and in the printer_address preference.
        MacAddressResultHandler handler = scanned("001122AABBCC");
        assertEquals(1, handler.getButtonCount());
        assertEquals(R.string.button_bluetooth, handler.getButtonText(0));
        handler.handleButtonPress(0);
        // Lets queued work run so that the connect dialog exists before its title is read.
        Host.runFor(10);
        assertEquals(activity.getString(R.string.title_connect_bluetooth) + Host.PRINTER_ADDRESS,
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // runUntil reports whether the condition came true. The activity finishing marks the
        // connect as done, and only then are the connect count and the saved address checked.
        assertTrue(Host.runUntil(activity::isFinishing));
        assertEquals(1, printer.getConnects());
        assertEquals(Host.PRINTER_ADDRESS,
                PreferenceManager.getDefaultSharedPreferences(activity).getString("printer_address", ""));
    }

    @Test
    public void refusingBluetoothEndsTheConnectWithAMessage() {
        // With the adapter disabled, the connect has to start a request to enable Bluetooth, which
        // the next line waits for.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scanned("001122AABBCC").handleButtonPress(0);
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The dialog is captured before the result is delivered, so the test can check afterwards
        // that it closes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling stands for the user refusing; the test expects the dialog to close, a
        // msg_permission_deny toast and the activity to stay open.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.runUntil(() -> !dialog.isShowing()));
        assertEquals(activity.getString(R.string.msg_permission_deny), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyScanOpensNothing() {
        scanned("").handleButtonPress(0);
        Host.runFor(10);
        // Null means no dialog was ever shown during the test.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
