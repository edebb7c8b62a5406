/*
 * Host part for the stand-in printer over USB: a Robolectric shadow of UsbDeviceConnection
 * whose bulk transfers reach the StandInPrinter plugged in. OUT transfers carry commands to it;
 * IN transfers return its answers, or -1 (the timeout) when there is none. OUT transfers fail
 * with -1, as a device's do when it takes nothing in time, while failingWrites counts down.
 */
package quavedor.printer.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow extends ShadowUsbDeviceConnection {
    static volatile StandInPrinter printer;
    public static volatile int failingWrites;
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (failingWrites > 0) {
                failingWrites--;
                return -1;
            }
            byte[] answer = printer.exchange(Arrays.copyOfRange(buffer, offset, offset + length), true);
            answers.write(answer, 0, answer.length);
            return length;
        }
        byte[] ready = answers.toByteArray();
        if (ready.length == 0) {
            return -1;
        }
        int n = Math.min(length, ready.length);
        System.arraycopy(ready, 0, buffer, offset, n);
        answers.reset();
        answers.write(ready, n, ready.length - n);
        return n;
    }
}
