/*
 * Stand-in for the label printer, a device this host has not got. CommBT really talks to it
 * through Robolectric's Bluetooth socket streams: it reads the commands that arrive and answers
 * them by the printer protocol. Its draws, status and print replies are set by whoever uses it;
 * it invents no draw of its own.
 */
package quavedor.printer.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class StandInPrinter {
    public static final String NAME = "HAPPYPRI PRINTER";
    public static final int ONLINE = 10;
    public static final int PRINTING = 11;
    public static final int COVER_OPEN = 22;

    /** The stand-ins in reach, by address: discovery finds them and connects reach them. */
    private static final Map<String, StandInPrinter> nearby = new ConcurrentHashMap<>();

    private final String name;
    private final String address;
    private final LinkedList<String> draws = new LinkedList<>();
    private final List<String> commands = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile int status = ONLINE;
    private volatile boolean answering = true;
    private volatile String printReply = "0,0,0";
    /** Status polls that report Printing after a print starts. */
    private static final int PRINTING_POLLS = 2;
    private int printingLeft = 0;
    private int connects = 0;

    public StandInPrinter(String name, String address) {
        this.name = name;
        this.address = address;
        nearby.put(address, this);
        BluetoothDevice device = getDevice();
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    public static void clearAll() {
        nearby.clear();
    }

    static StandInPrinter at(String address) {
        return nearby.get(address);
    }

    static List<StandInPrinter> all() {
        return new ArrayList<>(nearby.values());
    }

    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public String getAddress() {
        return address;
    }

    /** A reply sent as it is, with no CRLF added. */
    public synchronized void addRawDrawReply(String reply) {
        draws.add(reply);
    }

    /** A draw reply: win,game,prize,unused,remaining,round,show,layout and CRLF. */
    public void addDraw(boolean win, int prize, int remaining, boolean show, int layout) {
        addRawDrawReply((win ? 1 : 0) + ",1," + prize + ",0," + remaining + ",1," + (show ? 1 : 0) + "," + layout + "\r\n");
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Off, the printer reads what arrives and answers nothing. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public void setPrintReply(String reply) {
        printReply = reply;
    }

    /** The commands received so far: "STATUS" or the text sent after 07 F3, e.g. "PLE 3". */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public synchronized int getConnects() {
        return connects;
    }

    /**
     * Plugs the printer in over USB: a device with one interface that has a bulk IN and a bulk
     * OUT endpoint, permitted for the app or not.
     */
    public UsbDevice plugInUsb(boolean permitted) {
        return plugInUsb(permitted, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    /** The same, with the endpoints given on its interface. */
    public UsbDevice plugInUsb(boolean permitted, UsbEndpoint... endpoints) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "stand-in", name, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbConnectionShadow.printer = this;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Pulls the plug: the device goes and the system tells the apps. */
    public void unplugUsb(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Serves one socket that the app opened to this printer, until the app closes it. */
    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream fromApp = shadow.getOutputStreamSink();
        OutputStream toApp = shadow.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                boolean seenConnected = false;
                while (nearby.get(address) == this) {
                    if (socket.isConnected()) {
                        if (!seenConnected) {
                            synchronized (this) {
                                connects++;
                            }
                        }
                        seenConnected = true;
                    } else if (seenConnected) {
                        return;
                    }
                    int count = fromApp.available();
                    if (count == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    byte[] chunk = new byte[count];
                    int read = fromApp.read(chunk);
                    toApp.write(exchange(Arrays.copyOf(chunk, read), false));
                    toApp.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the app's side of the pipe is gone
            }
        }, "stand-in printer " + address);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Takes bytes from the app and gives back the answers to every whole command among them; the
     * start of an unfinished one waits for the rest. Over USB each answer ends with ETX (03),
     * where CommUSB's reads end.
     */
    synchronized byte[] exchange(byte[] fromApp, boolean usb) {
        pending.write(fromApp, 0, fromApp.length);
        byte[] data = pending.toByteArray();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < data.length) {
            String command;
            byte[] reply;
            if (data[pos] == 0x1B) {
                if (pos + 1 >= data.length) {
                    break;
                }
                command = data[pos + 1] == 0x53 ? "STATUS" : null;
                reply = command == null ? null : statusReply();
                pos += 2;
            } else if (data[pos] == 0x07) {
                String text = new String(data, pos, data.length - pos, StandardCharsets.ISO_8859_1);
                int end = text.indexOf("\r\n");
                if (end < 0) {
                    break;
                }
                command = text.substring(2, end);
                reply = reply(command);
                if (usb && reply != null && reply[reply.length - 1] != 0x03) {
                    reply = Arrays.copyOf(reply, reply.length + 1);
                    reply[reply.length - 1] = 0x03;
                }
                pos += end + 2;
            } else {
                pos++;
                continue;
            }
            if (command != null) {
                commands.add(command);
                if (answering && reply != null) {
                    replies.write(reply, 0, reply.length);
                }
            }
        }
        pending.reset();
        pending.write(data, pos, data.length - pos);
        return replies.toByteArray();
    }

    private synchronized byte[] statusReply() {
        int now = status;
        if (printingLeft > 0) {
            printingLeft--;
            now = PRINTING;
        }
        byte[] digits = String.valueOf(now).getBytes(StandardCharsets.US_ASCII);
        byte[] reply = new byte[digits.length + 2];
        reply[0] = 0x02;
        System.arraycopy(digits, 0, reply, 1, digits.length);
        reply[reply.length - 1] = 0x03;
        return reply;
    }

    private synchronized byte[] reply(String command) {
        String text = null;
        if (command.equals("PL 1")) {
            text = "1\r\n";
        } else if (command.equals("DLT")) {
            text = draws.poll();
        } else if (command.startsWith("PLE")) {
            text = printReply + "\r\n";
            printingLeft = PRINTING_POLLS;
        }
        return text == null ? null : text.getBytes(StandardCharsets.US_ASCII);
    }
}
