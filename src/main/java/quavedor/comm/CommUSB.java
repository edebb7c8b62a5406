/*
 * Connects to a USB device through its bulk endpoints and exposes it as the usb CommSocket. The
 * constructor calls resume, which registers a broadcast receiver and tries every attached device.
 * open picks an interface, setInterface claims it and its endpoints, and the socket is then
 * registered with the CommManager; close disconnects it and unregisters it. Attach, detach and
 * permission broadcasts reopen or close the device later. Writes loop over bulk OUT transfers, and
 * readBlock gathers bulk IN chunks in a shared receive buffer.
 */
package quavedor.comm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommUSB implements CommSocket{

	private final static String TAG = "UsbPrinter";

	private UsbManager mManager;
	private UsbDevice mDevice;
	private UsbDeviceConnection mDeviceConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointOut;
	private UsbEndpoint mEndpointIn;
	private Context context;
	/**
	 * Collects the chunks of one read; it is cleared at the start of each readBlock, so it never
	 * carries bytes from one read to the next.
	 */
	private ByteBuffer mReceiveBuffer;
	private int mReadBytes;
	private final static int MAX_BUFFER_SIZE = 1024 * 1024;
	private CommManager commMng;

	/**
	 * Custom action used both for the permission PendingIntent and in the receiver filter, so the
	 * answer to requestPermission comes back to mReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private PendingIntent mPermissionIntent;


	public CommUSB(Context context, CommManager commMng) {

		this.commMng = commMng;
		this.context = context;
		mReceiveBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
		mReceiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
		mManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		mDevice = null;
		mDeviceConnection = null;
		mInterface = null;
		mEndpointOut = null;
		mEndpointIn = null;

		// Registers for attach, detach and permission broadcasts, then opens any attached device,
		// asking for permission where it has none.
		resume();

	}

	@Override
	public void pause() {
		// unregisterReceiver throws IllegalArgumentException when the receiver isn't registered,
		// so pause must follow a resume.
		unregUsbPrinter();
		close();
	}

	@Override
	public void resume() {

		// The permission intent that open() hands to requestPermission is made here.
		regUsbPrinter();

		// setInterface first drops any current connection, so an already connected device is left
		// alone.
		if(!isConnected()){
			open();
		}
	}

	private void open() {
		// Each device tried releases the previous connection, so the state left is that of the
		// last device with an interface: either a connection, or none with a permission request
		// pending.
		for(final UsbDevice device : mManager.getDeviceList().values()) {
			open(device);
		}
	}

	private void open(UsbDevice device) {

		if (device == null) return;

		UsbInterface interface_found = findInterface(device);
		if (interface_found != null) {
			Log.d(TAG, "found interface" + interface_found);

			setInterface(device, interface_found);

			// Registration happens once an interface exists, whether or not setInterface
			// connected; isConnected tells the two apart.
			commMng.addCommSocket(this);
		}
	}


	private void close() {


		mReceiveBuffer.clear();
		// Null arguments make setInterface only release the interface and close the connection.
		setInterface(null, null);


		Log.d(TAG, "close");

		commMng.deleteCommSocket(this);
	}

	/**
	 * Collects bulk IN chunks until at least size bytes have arrived (copies exactly size bytes
	 * and returns size) or a chunk ends in 0x03 or end (copies and returns all bytes so far). A
	 * timed-out transfer or an interrupt throws IOException. Example: size 8, chunks of 3 and then
	 * 4 bytes ending in 0x03, returns 7.
	 */
	private int readBlock(final byte[] bytes, int bytes_size, int size, int end, int timeout) throws IOException {

		// Returns 0, not -1, when nothing is connected.
		if(mDeviceConnection == null || mEndpointIn == null) return 0;

		if (size > bytes_size) {
			throw new IllegalArgumentException(String.format("maxLen %d > size %d", size, bytes_size));
		}
		// Every read starts from an empty buffer and a zero count; bytes left over from an earlier
		// read are dropped.
		clearRecvBuffer();

		byte tmp[] = new byte[1024]; // todo:buffer size
		int len;
		while (true) {
			// Each transfer returns up to 1024 bytes and waits at most timeout milliseconds; a
			// negative length is a failure, reported as a time out.
			len = mDeviceConnection.bulkTransfer(mEndpointIn, tmp, tmp.length, timeout);
			// if time out
			if (len < 0) {
				throw new IOException("time out");
			}

			mReceiveBuffer.put(tmp, 0, len);
			mReadBytes += len;
			if (mReadBytes >= size) {
				mReceiveBuffer.flip();
				mReceiveBuffer.get(bytes, 0, size);
				// Anything past size is discarded, so the return equals size. Example: size 8,
				// with chunks of 5 and then 6 bytes and no end byte, collects 11, copies 8 and
				// returns 8.
				mReadBytes = size;
				break;
			}
			// todo:fix me, check \0
			if (len > 0 && (tmp[len - 1] == 0x03 || tmp[len - 1] == end)) {
				mReceiveBuffer.flip();
				mReceiveBuffer.get(bytes, 0, mReadBytes);
				break;
			}
			try{
				Thread.sleep(8);
			}catch(InterruptedException e){
				e.printStackTrace();
				// An interrupt cancels the read; the thread keeps its interrupted state.
				Thread.currentThread().interrupt();
				throw new IOException("interrupted");
			}
		}

		return mReadBytes;
	}

	/**
	 * synchronized keeps writes from several threads from interleaving; with no connection the
	 * data is silently dropped.
	 */
	private synchronized void write(final byte[] bytes, int size, int timeout) {
		if(mDeviceConnection == null || mEndpointOut == null) return;

		writeBlock(bytes, size, size, timeout);
	}

	private void writeBlock(final byte[] bytes, int size, int bufferLen, int timeout){
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byte tmp[] = new byte[Math.max(size, bufferLen)];
		int len = 0;
		int rest_size = size;
		while (rest_size > 0) {
			byteBuffer.get(tmp, 0, rest_size);
			len = mDeviceConnection.bulkTransfer(mEndpointOut, tmp, rest_size, timeout);
			// if time out
			if (len < 0) {
				Log.e(TAG, "write error: " + len);
				// The remainder is sent again from its first byte.
				byteBuffer.position(size - rest_size);
				continue;
			}
			// Example: size 10. A transfer that takes 6 bytes leaves rest_size 4 and moves the
			// buffer to position 6, so the next pass copies bytes 6 to 9.
			rest_size -= len;
			byteBuffer.position(size - rest_size);
		}
	}

	private void clearRecvBuffer() {
		if (mReceiveBuffer != null) {
			mReceiveBuffer.clear();
			mReadBytes = 0;
		}
	}

	private void regUsbPrinter(){

		// Recreated on each resume; setInterface passes it to requestPermission for devices
		// without access.
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		context.registerReceiver(mReceiver, filter);
	}

	private void unregUsbPrinter(){
		context.unregisterReceiver(mReceiver);
	}



	private void setEndpoint(final UsbDeviceConnection connection, final UsbInterface intf) {
		UsbEndpoint endpoint_in = null;
		UsbEndpoint endpoint_out = null;
		// Only bulk endpoints count; if there are several in one direction, the last one found is
		// kept.
		for(int ix = 0; ix < intf.getEndpointCount(); ix++) {
			final UsbEndpoint endpoint = intf.getEndpoint(ix);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					Log.d(TAG, "get outpoint");
					endpoint_out = endpoint;
				} else {
					Log.d(TAG, "get inpoint");
					endpoint_in = endpoint;
				}

			}
		}

		// Both directions are needed, because reads use the IN endpoint and writes use the OUT
		// one.
		if(endpoint_in == null || endpoint_out == null){
			throw new IllegalArgumentException("not all endpoints found");
		}

		mEndpointOut = endpoint_out;
		mEndpointIn = endpoint_in;
	}


	/**
	 * Always releases the current connection first, so passing nulls just disconnects. Without
	 * permission it only requests it and returns false; the permission broadcast then calls
	 * open(device) again. An interface without both bulk endpoints is released again and gives
	 * false.
	 */
	private boolean setInterface(final UsbDevice device, final UsbInterface intf) {
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}
			mDeviceConnection.close();
			mDevice = null;
			mDeviceConnection = null;
		}
		if ((device != null) && (intf != null)) {
			if(mManager.hasPermission(device)) {
				final UsbDeviceConnection connection = mManager.openDevice(device);
				if (connection != null) {
					Log.d(TAG, "open succeeded");
					// With force false the claim fails rather than detaching a kernel driver; a
					// failed claim closes the fresh connection and gives false.
					if (connection.claimInterface(intf, false)) {
						Log.d(TAG, "claim interface succeeded");
						mDevice = device;
						mDeviceConnection = connection;
						mInterface = intf;
						try {
							setEndpoint(connection, intf);
						} catch (IllegalArgumentException e) {
							// Without both bulk endpoints the device is of no use; it is let go.
							Log.d(TAG, e.getMessage());
							setInterface(null, null);
							return false;
						}
						return true;
					} else {
						Log.d(TAG, "claim interface failed");
						connection.close();
					}
				} else {
					Log.d(TAG, "open failed");
				}
			} else {
				// The answer arrives as an ACTION_USB_PERMISSION broadcast; until then the socket
				// stays disconnected.
				mManager.requestPermission(device, mPermissionIntent);
			}
		}
		return false;
	}

	private UsbInterface findInterface(final UsbDevice device) {
		final int count = device.getInterfaceCount();
		Log.d(TAG, "interface count " + String.valueOf(count));
		UsbInterface interface_found = null;
		// Only the last interface is returned; the result is null when the device has none.
		for(int ix = 0; ix < count; ix++) {
			interface_found = device.getInterface(ix);
		}
		return interface_found;
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// An attached device without permission is not opened, and no permission is
				// requested here; a later resume while disconnected requests it.
				if(mManager.hasPermission(device)) {
					open(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				String deviceName = device.getDeviceName();
				// A detach of any other device is ignored.
				if (mDevice != null && mDevice.getDeviceName().equals(deviceName)) {
					close();
				}
			} else if(ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						//call method to set up device communication
						open(device);
					} else {
						Log.d(TAG, "permission denied for device " + device);
					}
				}
			}
		}
	};

	@Override
	public void openCommSocket() {
		open();
	}

	@Override
	public void closeCommSocket() {
		close();
	}

	@Override
	public boolean isConnected() {
		return mDeviceConnection != null;
	}

	@Override
	public void write(byte[] data, int size) {
		write(data, size, 3000);
	}

	@Override
	public void write(String data) {

		byte tmp[] = null;

		try {
			// Text goes out in Shift_JIS; if the platform lacks that charset, its default charset
			// is used.
			tmp = data.getBytes("shift-jis");
		} catch (java.io.UnsupportedEncodingException e) {
			tmp = data.getBytes();
		}
		write(tmp, tmp.length);
	}

	@Override
	public int read(byte[] bytes, int size) {
		try {
			// size is both the buffer limit and the target count, with 1000 ms per transfer; -1
			// means a timeout or an interrupt.
			return readBlock(bytes, size, size, 0, 1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int readByLength(byte[] bytes, int length) {
		try {
			// The whole array is the limit, so length may be less than bytes.length.
			return readBlock(bytes, bytes.length, length, 0, 1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int readWithTimeout(byte[] bytes, int size, int timeout) {
		try {
			return readBlock(bytes, size, size, 0, timeout);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public CommSocket getCommSocket() {
		return this;
	}

	@Override
	public String getType() {
		return "usb";
	}


}
