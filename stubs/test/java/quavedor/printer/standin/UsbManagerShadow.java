/*
 * Host part for USB: a Robolectric shadow of UsbManager that keeps the app's permission request
 * for the user, who answers it through answerPermission as the system's dialog would.
 */
package quavedor.printer.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbManagerShadow extends ShadowUsbManager {
    private static UsbDevice requestedDevice;
    private static PendingIntent requestedAnswer;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        requestedDevice = device;
        requestedAnswer = pi;
    }

    public static boolean permissionRequested() {
        return requestedAnswer != null;
    }

    public static void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        if (granted) {
            usb.grantPermission(requestedDevice);
        }
        requestedAnswer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, requestedDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        requestedAnswer = null;
    }
}
