/*
 * Checks CommUSB against a printer plugged in through the USB shadows, with a CommBT for
 * Host.PRINTER_ADDRESS also registered with CommManager. While USB is connected, findValidSocket
 * returns it ahead of Bluetooth, commands and replies pass through HappySlotCmd, and one failed
 * write still lets the print command reach the printer. After unplugging, the lookup falls back to
 * the CommBT. The other cases cover a device without both bulk endpoints, and the permission
 * request that opens the connection only after a grant.
 */
package quavedor.comm;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quavedor.printer.cmd.HappySlotCmd;
import quavedor.printer.standin.Host;
import quavedor.printer.standin.StandInPrinter;
import quavedor.printer.standin.UsbConnectionShadow;
import quavedor.printer.standin.UsbManagerShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The printer over USB.
 */
@RunWith(RobolectricTestRunner.class)
public class CommUSBTest {
    private StandInPrinter printer;
    /**
     * Never opened here; it is the socket findValidSocket is expected to return once USB is gone,
     * or not to return while USB is connected.
     */
    private CommBT bt;

    @Before
    public void setUp() {
        Host.newProcess();
        printer = new StandInPrinter(StandInPrinter.NAME, Host.PRINTER_ADDRESS);
        bt = new CommBT(RuntimeEnvironment.getApplication(), CommManager.getManager());
        bt.setDeviceAddress(Host.PRINTER_ADDRESS);
    }

    @Test
    public void commandsGoOverUsbBeforeBluetoothUntilUnplugged() {
        UsbDevice device = printer.plugInUsb(true);
        CommUSB usb = new CommUSB(RuntimeEnvironment.getApplication(), CommManager.getManager());
        assertTrue(usb.isConnected());
        assertSame(usb, CommManager.getManager().findValidSocket());

        HappySlotCmd cmd = new HappySlotCmd(usb);
        assertEquals(10, cmd.getPrinterStatus());
        printer.addDraw(true, 4, 9, true, 3);
        // Only the reply's prefix is compared; whatever follows it is not checked.
        assertTrue(cmd.getLottery().startsWith("1,1,4,0,9,1,1,3\r\n"));
        // Makes the next USB write fail once; the call below still returns 0, and PLE 3 is
        // recorded, so the command survives that failure.
        UsbConnectionShadow.failingWrites = 1;
        assertEquals(0, cmd.printLotteryStart(3));
        assertEquals("[STATUS, DLT, PLE 3]", printer.getCommands().toString());

        printer.unplugUsb(device);
        // Lets the detach be handled before the connection state and the socket lookup are
        // checked.
        Host.runFor(10);
        assertFalse(usb.isConnected());
        assertSame(bt, CommManager.getManager().findValidSocket());
    }

    @Test
    public void aDeviceWithoutBothBulkEndpointsIsLetGo() {
        // 0x81 is endpoint 1 with the IN direction bit set; with no OUT bulk endpoint, the device
        // is not opened.
        printer.plugInUsb(true, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        CommUSB usb = new CommUSB(RuntimeEnvironment.getApplication(), CommManager.getManager());
        assertFalse(usb.isConnected());
    }

    @Test
    public void withoutPermissionItAsksAndOpensOnTheGrant() throws Exception {
        printer.plugInUsb(false);
        CommUSB usb = new CommUSB(RuntimeEnvironment.getApplication(), CommManager.getManager());
        assertFalse(usb.isConnected());
        assertTrue(UsbManagerShadow.permissionRequested());
        // A denied grant leaves the connection closed.
        UsbManagerShadow.answerPermission(false);
        Host.runFor(10);
        assertFalse(usb.isConnected());

        // After the denial, a pause and resume come before the second answer, and the test expects
        // that grant to open the connection.
        usb.pause();
        usb.resume();
        UsbManagerShadow.answerPermission(true);
        Host.runFor(10);
        assertTrue(usb.isConnected());
        assertEquals(10, new HappySlotCmd(usb).getPrinterStatus());
        // While USB is open, the lookup returns a socket other than the CommBT.
        assertNotSame(bt, CommManager.getManager().findValidSocket());
    }
}
