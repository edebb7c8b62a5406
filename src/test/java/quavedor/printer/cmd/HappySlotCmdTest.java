package quavedor.printer.cmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import quavedor.comm.CommSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * HappySlotCmd's commands, reply parsing and error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class HappySlotCmdTest {

    /** A socket that answers every read with the next reply given. */
    private static class ScriptedSocket implements CommSocket {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final String[] replies;
        int next = 0;
        boolean connected = true;

        ScriptedSocket(String... replies) {
            this.replies = replies;
        }

        private int reply(byte[] bytes, int size) {
            if (next >= replies.length) {
                return -1;
            }
            byte[] reply = replies[next++].getBytes(StandardCharsets.ISO_8859_1);
            int n = Math.min(reply.length, size);
            System.arraycopy(reply, 0, bytes, 0, n);
            return n;
        }

        public void openCommSocket() {
        }

        public void closeCommSocket() {
        }

        public CommSocket getCommSocket() {
            return this;
        }

        public boolean isConnected() {
            return connected;
        }

        public void pause() {
        }

        public void resume() {
        }

        public void write(byte[] data, int size) {
            sent.write(data, 0, size);
        }

        public void write(String data) {
            write(data.getBytes(StandardCharsets.ISO_8859_1), data.length());
        }

        public int read(byte[] bytes, int size) {
            return reply(bytes, size);
        }

        public int readByLength(byte[] bytes, int length) {
            return reply(bytes, length);
        }

        public int readWithTimeout(byte[] bytes, int size, int timeout) {
            return reply(bytes, size);
        }

        public String getType() {
            return "bluetooth";
        }
    }

    @Test
    public void statusIsTheNumberBetweenTheLeadByteAndEtx() {
        ScriptedSocket socket = new ScriptedSocket("\u000222\u0003", "\u000210", "\u0002x\u0003");
        HappySlotCmd cmd = new HappySlotCmd(socket);
        assertEquals(22, cmd.getPrinterStatus());
        assertArrayEquals(new byte[]{0x1B, 0x53}, socket.sent.toByteArray());
        assertEquals(-1, cmd.getPrinterStatus());
        assertEquals(-1, cmd.getPrinterStatus());
        socket.connected = false;
        assertEquals(-1, cmd.getPrinterStatus());
    }

    @Test
    public void printStartSendsTheLayoutAndReadsItsResult() {
        ScriptedSocket socket = new ScriptedSocket("0,0,0\r\n", "1,0,0\r\n", "0,0", "0,0\r\n");
        HappySlotCmd cmd = new HappySlotCmd(socket);
        assertEquals(0, cmd.printLotteryStart(7));
        assertEquals("\u0007\u00f3PLE 7\r\n", new String(socket.sent.toByteArray(), StandardCharsets.ISO_8859_1));
        assertEquals(-2, cmd.printLotteryStart(7));
        assertEquals(-1, cmd.printLotteryStart(7));
        assertEquals(-1, cmd.printLotteryStart(7));
        assertEquals(-1, cmd.printLotteryStart(7));
        socket.connected = false;
        assertEquals(-3, cmd.printLotteryStart(7));
    }

    @Test
    public void onlinePrintNeedsTheAnswerOne() {
        // The first read of each call drains what was left; the second is the answer.
        HappySlotCmd cmd = new HappySlotCmd(new ScriptedSocket("", "1\r\n", "", "0\r\n", "", "1"));
        assertTrue(cmd.onlinePrint());
        assertFalse(cmd.onlinePrint());
        assertFalse(cmd.onlinePrint());
    }

    @Test
    public void drawReplyIsReturnedAsRead() {
        ScriptedSocket socket = new ScriptedSocket("1,2,3,0,9,1\r\n");
        HappySlotCmd cmd = new HappySlotCmd(socket);
        assertTrue(cmd.getLottery().startsWith("1,2,3,0,9,1\r\n"));
        assertEquals("\u0007\u00f3DLT\r\n", new String(socket.sent.toByteArray(), StandardCharsets.ISO_8859_1));
        assertNull(cmd.getLottery());
    }
}
