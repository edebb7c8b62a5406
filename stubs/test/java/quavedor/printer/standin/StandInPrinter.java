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

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class StandInPrinter {
    public static final String NAME = "HAPPYPRI PRINTER";
    public static final int ONLINE = 10;
    public static final int PRINTING = 11;
    public static final int LABEL_END = 20;
    public static final int COVER_OPEN = 22;

    /** The stand-ins in reach, by address: discovery finds them and connects reach them. */
    private static final Map<String, StandInPrinter> nearby = new ConcurrentHashMap<>();

    private final String name;
    private final String address;
    private final LinkedList<String> draws = new LinkedList<>();
    private final List<String> commands = new ArrayList<>();
    private volatile int status = ONLINE;
    private volatile boolean answering = true;
    private volatile boolean reachable = true;
    private volatile String onlinePrintReply = "1";
    private volatile String printReply = "0,0,0";
    private volatile int printingPolls = 2;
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

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** A draw reply as the printer sends it before CRLF, e.g. win,game,prize,unused,remaining,round,show,layout. */
    public synchronized void addDrawReply(String reply) {
        draws.add(reply + "\r\n");
    }

    /** A reply sent as it is, with no CRLF added. */
    public synchronized void addRawDrawReply(String reply) {
        draws.add(reply);
    }

    public void addDraw(boolean win, int prize, int remaining, boolean show, int layout) {
        addDrawReply((win ? 1 : 0) + ",1," + prize + ",0," + remaining + ",1," + (show ? 1 : 0) + "," + layout);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Off, the printer reads what arrives and answers nothing. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Out of reach, connects to it fail. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public void setOnlinePrintReply(String reply) {
        onlinePrintReply = reply;
    }

    public void setPrintReply(String reply) {
        printReply = reply;
    }

    public void setPrintingPolls(int polls) {
        printingPolls = polls;
    }

    /** The commands received so far: "STATUS" or the text sent after 07 F3, e.g. "PLE 3". */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public synchronized int getConnects() {
        return connects;
    }

    /** Serves one socket that the app opened to this printer, until the app closes it. */
    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        if (!reachable) {
            shadow.setConnectException(new IOException("printer out of reach"));
            return;
        }
        InputStream fromApp = shadow.getOutputStreamSink();
        OutputStream toApp = shadow.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                boolean seenConnected = false;
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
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
                    pending.write(chunk, 0, read);
                    byte[] rest = handle(pending.toByteArray(), toApp);
                    pending.reset();
                    pending.write(rest, 0, rest.length);
                }
            } catch (IOException | InterruptedException e) {
                // the app's side of the pipe is gone
            }
        }, "stand-in printer " + address);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers every whole command in data and gives back what is left of an unfinished one. */
    private byte[] handle(byte[] data, OutputStream toApp) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            if (data[pos] == 0x1B) {
                if (pos + 1 >= data.length) {
                    break;
                }
                if (data[pos + 1] == 0x53) {
                    answer(toApp, "STATUS", statusReply());
                }
                pos += 2;
            } else if (data[pos] == 0x07) {
                String text = new String(data, pos, data.length - pos, StandardCharsets.ISO_8859_1);
                int end = text.indexOf("\r\n");
                if (text.length() < 2 || end < 0) {
                    break;
                }
                String command = text.substring(2, end);
                answer(toApp, command, reply(command));
                pos += end + 2;
            } else {
                pos++;
            }
        }
        byte[] rest = new byte[data.length - pos];
        System.arraycopy(data, pos, rest, 0, rest.length);
        return rest;
    }

    private void answer(OutputStream toApp, String command, byte[] reply) throws IOException {
        synchronized (this) {
            commands.add(command);
        }
        if (answering && reply != null) {
            toApp.write(reply);
            toApp.flush();
        }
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
            text = onlinePrintReply + "\r\n";
        } else if (command.equals("DLT")) {
            text = draws.poll();
        } else if (command.startsWith("PLE")) {
            text = printReply + "\r\n";
            printingLeft = printingPolls;
        }
        return text == null ? null : text.getBytes(StandardCharsets.US_ASCII);
    }
}
