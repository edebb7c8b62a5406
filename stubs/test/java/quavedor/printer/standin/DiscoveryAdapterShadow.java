/*
 * Host part for the stand-in printer: a Robolectric shadow of BluetoothAdapter whose discovery
 * finds the stand-ins in reach, with the broadcasts a device sends.
 */
package quavedor.printer.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class DiscoveryAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean startDiscovery() {
        if (!super.startDiscovery()) {
            return false;
        }
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (StandInPrinter printer : StandInPrinter.all()) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, printer.getDevice()));
        }
        super.cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
