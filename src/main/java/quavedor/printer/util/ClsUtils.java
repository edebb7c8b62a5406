package quavedor.printer.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Reaches BluetoothDevice methods that older APIs do not make public.
 */
public class ClsUtils {

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }
}
