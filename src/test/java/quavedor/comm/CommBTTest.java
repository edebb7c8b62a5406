package quavedor.comm;

import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import quavedor.printer.standin.Host;
import quavedor.printer.standin.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CommBT over Robolectric's Bluetooth socket: its address rules and where its reads end.
 */
@RunWith(RobolectricTestRunner.class)
public class CommBTTest {
    private CommBT bt;
    private OutputStream fromPrinter;

    @Before
    public void setUp() {
        Host.newProcess();
        new StandInPrinter(StandInPrinter.NAME, Host.PRINTER_ADDRESS).setAnswering(false);
        bt = new CommBT(RuntimeEnvironment.getApplication(), CommManager.getManager());
        bt.setDeviceAddress("001122aabbcc");
        bt.openCommSocket();
        BluetoothSocket socket = ReflectionHelpers.getField(bt, "btSocket");
        fromPrinter = shadowOf(socket).getInputStreamFeeder();
    }

    private String read(String arriving, int length) throws Exception {
        fromPrinter.write(arriving.getBytes(StandardCharsets.ISO_8859_1));
        byte[] buf = new byte[16];
        int n = bt.readByLength(buf, length);
        return new String(buf, 0, n, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void addressIsFormattedAndRegistered() {
        assertEquals("00:11:22:AA:BB:CC", CommBT.formatMACStringIfNeed("001122aabbcc"));
        assertEquals("00:11:22:AA:BB:CC", CommBT.formatMACStringIfNeed("00:11:22:AA:BB:CC"));
        assertSame(bt, CommManager.getManager().findValidSocket());
        assertTrue(bt.isConnected());
    }

    @Test
    public void readEndsAtEtxCrOrLfOrTheLength() throws Exception {
        assertEquals("\u000210\u0003", read("\u000210\u0003", 15));
        assertEquals("1\r", read("1\r", 15));
        assertEquals("1,2\n", read("1,2\n", 15));
        assertEquals("ABCD", read("ABCDEFGH", 4));
    }

    @Test
    public void aReadFilledByTwoChunksKeepsWhatFits() throws Exception {
        fromPrinter.write("ABCDE".getBytes(StandardCharsets.ISO_8859_1));
        new Thread(() -> {
            try {
                Thread.sleep(50);
                fromPrinter.write("FGHIJ".getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        byte[] buf = new byte[8];
        assertEquals(8, bt.read(buf, 8));
        assertEquals("ABCDEFGH", new String(buf, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aSocketNeverOpenedOrWithNoValidAddressStaysDisconnected() {
        CommBT other = new CommBT(RuntimeEnvironment.getApplication(), CommManager.getManager());
        other.pause();
        other.setDeviceAddress("HELLO");
        other.openCommSocket();
        assertFalse(other.isConnected());
    }

    @Test
    public void closedSocketIsNotConnectedAndReadsNothing() {
        bt.closeCommSocket();
        assertFalse(bt.isConnected());
        assertEquals(0, bt.read(new byte[8], 8));
    }
}
