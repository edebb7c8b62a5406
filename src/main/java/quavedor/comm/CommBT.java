/*
 * Wraps one Bluetooth RFCOMM link to a device chosen by MAC address, behind the CommSocket
 * interface used with CommManager. A caller sets the address with setDeviceAddress, which also
 * registers this object with the manager, and then openCommSocket connects synchronously. After
 * that the read and write methods move bytes, with write(String) encoding text as Shift_JIS.
 * Connection state lives in btSocket and the volatile commBtConnected flag: connect sets both,
 * cancel clears both, I/O errors clear the flag, and isConnected checks them. Reads poll the input
 * stream until a terminator, a byte count or a timeout, and writes go out in chunks of at most
 * 1024 bytes.
 */
package quavedor.comm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import quavedor.printer.util.ClsUtils;
import quavedor.printer.util.TimeoutCounter;

public class CommBT implements CommSocket {
	private static final String TAG = "CommBTSocket";
	/**
	 * Service UUID for the RFCOMM socket that connect opens.
	 */
	private static final UUID BT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket btSocket = null;

	private Context mContext;
	private CommManager mCommMng = null;
	private BluetoothDevice btDevice = null;
	private BluetoothAdapter adapter = null;
	/**
	 * Volatile because the background task polls isConnected while I/O failures may clear this
	 * flag. It is true only after a successful connect.
	 */
	private volatile boolean commBtConnected = false;

	/**
	 * Request code for the enable prompt; BTConnectDialog matches results against it.
	 */
	public static final int REQUEST_ENABLE_BT = 0x01;
	
	public CommBT(Context cont, CommManager mng) {
		super();
		mContext = cont;
		mCommMng = mng;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * The user's answer comes back to act's onActivityResult with REQUEST_ENABLE_BT. Nothing
	 * happens when there is no adapter or it is already on.
	 */
	public void enableIfNeed(Activity act) {
	    if (adapter != null) {
	    	if (!adapter.isEnabled()) {
	    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    		act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	    	}
	    }
	}
	
	/**
	 * This method and the two discovery methods after it return false when the device has no
	 * Bluetooth adapter.
	 */
	public boolean isDiscovering() {
		if (adapter != null) {
			return adapter.isDiscovering();
		} else {
			return false;
		}
	}
	
	public boolean cancelDiscovery() {
		if (adapter != null) {
			return adapter.cancelDiscovery();
		} else {
			return false;
		}
	}
	
	public boolean startDiscovery() {
		if (adapter != null) {
			return adapter.startDiscovery();
		} else {
			return false;
		}
	}
	
	public boolean isEnable() {
        return (adapter != null) && adapter.isEnabled();
    }

    /**
     * Colons given are dropped, then a colon goes before every second character: "001122aabbcc"
     * and "00:11:22:aa:bb:cc" give "00:11:22:AA:BB:CC". The result may still be invalid, so
     * callers check again.
     */
    public static String formatMACStringIfNeed(String mac_str) {
        String loc_mac = mac_str;
        if (!BluetoothAdapter.checkBluetoothAddress(loc_mac)) {
            loc_mac = loc_mac.toUpperCase(Locale.US).replace(":", "");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < loc_mac.length(); i++) {
                // The i > 0 test keeps a colon off the front. For twelve characters, colons go
                // before indexes 2, 4, 6, 8 and 10, five in all.
                if (i > 0 && i % 2 == 0) {
                    sb.append(':');
                }
                sb.append(loc_mac.charAt(i));
            }
            loc_mac = sb.toString();
            Log.d(TAG, "format adr: " + loc_mac);
        }
        return loc_mac;
    }

    public void setDeviceAddress(String mac_str) {
        if ((mac_str == null) || mac_str.isEmpty()) {
			Log.d(TAG, "address string is null point");
			return;
		}

        String loc_mac = formatMACStringIfNeed(mac_str);

		// An invalid address is only logged, which leaves any earlier btDevice and registration in
		// place.
		if (!BluetoothAdapter.checkBluetoothAddress(loc_mac)) {
			Log.d(TAG, "bluetooth mac address format is invalid");
			return;
		}

		btDevice = adapter.getRemoteDevice(loc_mac);
		// Only a valid address registers this socket with the manager.
		mCommMng.addCommSocket(this);
	}

	/**
	 * Bonds with the device set by setDeviceAddress and waits up to 20 seconds for the bond. It
	 * returns nothing, and failures or the timeout are only logged.
	 */
	public void paringDevice() {
		if (btDevice == null) {
			Log.e(TAG, "BluetoothDevice is null!");
			return;
		}

		if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			Log.d(TAG, "BluetoothDevice bounded");
			return;
		}

		Log.d(TAG, "Paring...");

		// createBond is public API from KitKat; older versions go through ClsUtils.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			boolean ret = btDevice.createBond();
			if (!ret) {
				Log.e(TAG, "createBound failed!");
				return;
			}
		} else {
			try {
				if (!ClsUtils.createBond(btDevice.getClass(), btDevice)) {
					Log.e(TAG, "createBound failed");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		TimeoutCounter counter = new TimeoutCounter(20 * 1000);
		counter.start();

		while (true) {
			if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				Log.d(TAG, "Paring finished");
				break;
			} else if (counter.isTimeout(false)) {
				Log.e(TAG, "paring timeout!");
				return;
			}
		}
	}

	private void connect() {
		// An existing connection is kept, so repeated resume calls don't reconnect.
		if (isConnected()) {
			return;
		}
		if (btDevice == null) {
			// No valid address was set, so there is nothing to connect to.
			Log.e(TAG, "BluetoothDevice is null!");
			return;
		}

		try {
			btSocket = btDevice
					.createInsecureRfcommSocketToServiceRecord(BT_UUID);
			// Discovery is stopped first because a running scan slows a connection attempt.
			// btSocket.connect then blocks until it succeeds or throws.
			adapter.cancelDiscovery();
			btSocket.connect();
			
			commBtConnected = true;
			Log.d(TAG, "connect-success");

		} catch (IOException e) {
			// On failure, the socket is closed and cleared so isConnected reports false. It is null
			// when its creation failed.
			try {
				if (btSocket != null) {
					btSocket.close();
				}
			} catch (IOException e2) {
				Log.e(TAG, "close-" + e2.getMessage());
			}

			Log.e(TAG, "connect-" + e.getMessage());
			btSocket = null;
			
			commBtConnected = false;
		}
	}

	/**
	 * Closes the socket, if one was opened.
	 */
	private void cancel() {
		try {
			if (btSocket != null) {
				btSocket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close-" + e.getMessage());
		}
		
		btSocket = null;
		commBtConnected = false;
	}

	/**
	 * Reads until the end byte, ETX, LF or CR is received or {@code length}
	 * bytes have been read.
	 * 
	 * @param buf destination buffer
	 * @param bufSize size of the internal buffer
	 * @param length number of bytes to read at most
	 * @param endByte additional terminating byte
	 * @param timeout timeout in ms, no timeout if not positive
	 * @return number of bytes read, 0 if not connected or on I/O error
	 * @throws TimeoutException if the timeout elapses
	 */
	private int readBlock(byte[] buf, int bufSize, int length, char endByte,
			int timeout) throws TimeoutException {

		// length may not exceed bufSize, because at most bufSize bytes are collected.
		if (length > bufSize) {
			throw new IllegalArgumentException(
					"max length must less than buffer size");
		}

		if (!isConnected()) {
			return 0;
		}

		try {
			InputStream is = btSocket.getInputStream();
			ByteBuffer bbuf = ByteBuffer.allocate(bufSize);
			bbuf.order(null);
			TimeoutCounter counter = null;
			// A positive timeout below 200 ms is raised to 200, so 50 becomes 200. Zero or less
			// creates no counter.
			if (timeout > 0) {
				counter = new TimeoutCounter((timeout > 200 ? timeout : 200));
				counter.start();
			}
			byte[] block = new byte[1024];
			int read;
			int len = 0;
			while (true) {
				int count = is.available();
				// available() is polled rather than blocking in read.
				if (count > 0 && ((read = is.read(block)) > 0)) {
					// Only what still fits in the buffer is kept.
					read = Math.min(read, bufSize - len);
					len += read;
					bbuf.put(block, 0, read);
					if (counter != null && counter.isTimeout()) {
						throw new TimeoutException("bluetooth read timeout");
					}

					// The terminator test looks at the last kept byte of the latest chunk.
					byte lastByte = block[read - 1];
					if (lastByte == 0x03 || lastByte == endByte
							|| lastByte == 0x0A // 0x0A->'\n'
							|| lastByte == 0x0D// 0x0D->'\r'
					) {

						// Returns everything gathered so far, including the terminator.
						bbuf.flip();
						bbuf.get(buf, 0, len);
						return len;
					}
				} else { // read failed
					if (counter != null && counter.isTimeout(false)) {
						throw new TimeoutException("bluetooth read timeout");
					}
				}

				// Once length bytes are gathered, only the first length are copied out. For
				// example, readByLength with a 64-byte recbuf, len 4 and one 6-byte chunk without
				// a terminator returns 4.
				if (len >= length) {
					bbuf.flip();
					bbuf.get(buf, 0, length);
					return length;
				}

			}

		} catch (IOException e) {
			// An I/O error marks the link down and reports 0 bytes; the socket stays open until
			// closeCommSocket or pause.
			Log.e(TAG, "readblock-" + e.getMessage());
			commBtConnected = false;
		}
		return 0;
	}

	private void writeBlock(byte[] buf, int offset, int length, int timeout)
			throws TimeoutException {
		final ByteBuffer bbuf = ByteBuffer.wrap(buf, offset, length);
		TimeoutCounter counter = null;
		if (timeout > 0) {
			// The timeout has a floor of 1000 ms: 500 becomes 1000, while the 3000 used by write
			// stays 3000.
			counter = new TimeoutCounter(((timeout <= 1000) ? 1000 : timeout));
			counter.start();
		}
		
		if (!isConnected()) {
			return;
		}
		
		try {
			OutputStream os = btSocket.getOutputStream();
			int remaining = length;
			// For example, 2500 bytes go out as chunks of 1024, 1024 and 452.
			while (remaining > 0) {
				byte[] block;
				if (remaining > 1024) {
					block = new byte[1024];
				} else {
					block = new byte[remaining];
				}

				bbuf.get(block, 0, block.length);
				os.write(block);
				remaining -= block.length;
				// The timeout is checked only between chunks, and chunks already written stay sent
				// when it fires.
				if (counter != null && counter.isTimeout()) {
					throw new TimeoutException("bluetooth send timeout");
				}
			}

		} catch (IOException e) {
			Log.e(TAG, "writeblock-" + e.getMessage());
			commBtConnected = false;
		}

	}
	
	@Override
	public void openCommSocket() {
		connect();
	}

	@Override
	public void closeCommSocket() {
		cancel();
	}

	@Override
	public boolean isConnected() {
		// BluetoothSocket.isConnected exists from API 14, so older versions rely on the flag
		// alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return isConnectedApi14();
		} else {
		return isConnectedApi13();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean isConnectedApi14() {
		return (btSocket != null) && commBtConnected && btSocket.isConnected();
	}

	private boolean isConnectedApi13() {
		return (btSocket != null) && commBtConnected;
	}

	@Override
	public void write(byte[] data, int len) {
		try {
			writeBlock(data, 0, len, 3000);
		} catch (TimeoutException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void write(String data) {
		try {
			// An unsupported encoding or a timeout is only logged, and the caller gets no signal.
			byte[] wbuf = data.getBytes("shift-jis");
			writeBlock(wbuf, 0, wbuf.length, 3000);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.getMessage());
		} catch (TimeoutException e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	public int read(byte[] recbuf, int max_len) {
		try {
			return readBlock(recbuf, max_len, max_len, '\0', 3000);
		} catch (TimeoutException e) {
			Log.d(TAG, e.getMessage());
			return -1;
		}
	}

	@Override
	public int readByLength(byte[] recbuf, int len) {
		try {
			// Unlike read, the whole of recbuf can hold incoming data, while len bounds the count
			// returned.
			return readBlock(recbuf, recbuf.length, len, '\0', 3000);
		} catch (TimeoutException e) {
			Log.d(TAG, e.getMessage());
			return -1;
		}
	}
	
	@Override
	public int readWithTimeout(byte[] recbuf, int max_len, int timeout) {
		try {
			return readBlock(recbuf, max_len, max_len, '\0', timeout);
		} catch (TimeoutException e) {
			Log.d(TAG, e.getMessage());
			return -1;
		}
	}

	@Override
	public void resume() {
		if (!isEnable()) {
			return;
		}

		connect();

	}

	@Override
	public void pause() {
		if (!isEnable()) {
			return;
		}

		cancel();
	}

	@Override
	public CommSocket getCommSocket() {
		return this;
	}

	@Override
	public String getType() {
		// Type tag for this kind of socket.
		return "bluetooth";
	}
}
