/*
 * Host part for the stand-in printer: a Robolectric shadow of BluetoothDevice whose RFCOMM
 * sockets reach the StandInPrinter at the device's address.
 */
package quavedor.printer.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class PrinterDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    /**
     * A new socket for each connect, as a device gives; Robolectric's own shadow keeps one.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInPrinter printer = StandInPrinter.at(device.getAddress());
        if (printer == null) {
            shadowOf(socket).setConnectException(new IOException("nothing at " + device.getAddress()));
        } else {
            printer.serve(socket);
        }
        return socket;
    }
}
