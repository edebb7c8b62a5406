/*
 * Sends printer commands through a CommSocket and turns the replies into return values. Every send
 * and read goes through a private wrapper that throws IOException when the socket is disconnected.
 * The public methods catch that exception and map it, like a missing or unparsable reply, to -1,
 * -3, null or false. Most commands begin with the two bytes of BEL_CMD_HEAD.
 * printLotteryStart(int) sends those bytes and then a formatted text line, as two writes.
 */
package quavedor.printer.cmd;

import android.util.Log;

import java.io.IOException;

import quavedor.comm.CommSocket;

public class HappySlotCmd {

    private CommSocket mImpl;

    private static final String TAG = "HappySlotCmd";

    private final byte[] BEL_CMD_HEAD = {0x07, (byte)0xf3};
    private final byte[] GET_LOTTERY = {0x07,(byte)0xF3,0x44,0x4C,0x54,0x0D,0x0A};
    private final byte[] PRINT_ONLINE = {0x07,(byte)0xf3,0x50,0x4C,0x20,0x31,0x0D,0x0A};
    private final byte[] PRINT_START = {0x07,(byte)0xf3,0x50,0x4C,0x45,0x0D,0x0A};
    private final byte[] GET_STATUS = {0x1B, 0x53};
    private final String PRINT_START_FORMAT_STRING = "PLE %d\r\n";

    public HappySlotCmd( CommSocket impl ){
        mImpl = impl;
    }

    public int getPrinterStatus() {
        int nStatus = -1;
        int nRecvCount = 0;
        try {

            sendCommand(GET_STATUS);

            byte tmp[] = new byte[8];

            nRecvCount = readCommand(tmp, tmp.length);
            if (nRecvCount > 0 &&
                    checkRetCmdEndChar(tmp, nRecvCount, (byte)0x03)) {
                // A reply ending in 0x03 loses its first and last byte, and the rest is parsed as
                // a decimal number. Example: 4 bytes (a lead byte, '2', '2', 0x03) leave 2 digits
                // and give status 22.
                nRecvCount -= 2;

                String strTmp = new String(tmp, 1, nRecvCount);
                nStatus = Integer.parseInt(strTmp);
            }

        } catch (IOException e) {
        } catch (NumberFormatException e){
        }
        // -1 when the socket is disconnected, no reply arrives, the last byte is wrong or the
        // digits don't parse.
        return nStatus;
    }

    public String getLottery() {

        Log.d(TAG, "getLottery");
        int nRecvCount;

        try {
            // Pauses 300 ms before the request; an interrupt makes the method return null.
            Thread.sleep(300);
            sendCommand(GET_LOTTERY);
            final byte[] bytes = new byte[64];

            // One byte stays zero at the end. The returned string covers all 64 bytes, so unused
            // bytes show up as zero chars.
            nRecvCount = readCommandByLength(bytes, bytes.length - 1);
            if (nRecvCount > 0) {
                return new String(bytes);
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (InterruptedException ex ){
            Log.d(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Returns false when the command could not be sent because the printer is disconnected.
     */
    public boolean printLotteryStart(){
        try {
            sendCommand(PRINT_START);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 on success; -1 when there is no reply, no CR LF, or fewer than three comma fields;
     * -2 when the first field is 1; and -3 when disconnected. Example: a reply whose text before
     * CR LF is 1,4,0 gives -2, and 0,4,0 gives 0.
     */
    public int printLotteryStart(int nPrintLotteryNo){
        Log.d(TAG, "printLotteryStart");

        int nRecvCount;
        int nRet = 0;

        try {
            sendCommand(BEL_CMD_HEAD);
            String fmt = String.format(PRINT_START_FORMAT_STRING, nPrintLotteryNo);
            // Two writes make up one command: the head bytes, then this text encoded by the
            // socket.
            sendCommand(fmt);
            byte[] bytes = new byte[16];

            nRecvCount = readCommandByLength(bytes, bytes.length - 1);
            if (nRecvCount <= 0) {
                nRet = -1;

            } else {
                String strResult = new String(bytes);

                int idx = strResult.indexOf("\r\n");
                if (idx == -1) {
                    return -1;
                }

                // remove char after "\r\n"
                fmt = strResult.substring(0, idx);
                String[] strRetArray = fmt.split(",");
                if (strRetArray.length < 3) {
                    return -1;
                }
                if (strRetArray[0].compareTo("1") == 0) {
                    nRet = -2;
                }
            }
        } catch (IOException ex) {
            nRet = -3;
        }

        return nRet;
    }

    public boolean onlinePrint() {
        Log.d(TAG, "onlinePrint");

        int nRecvCount;
        boolean bRet = false;

        try {

            // Drains leftover bytes for up to 300 ms, so an old reply isn't read as the answer to
            // this command.
            dumpCommandBuffer();
            sendCommand(PRINT_ONLINE);
            byte[] bytes = new byte[4];

            // At most 3 bytes are read into a 4-byte buffer; the result is true only when those
            // bytes are 1 followed by CR LF.
            nRecvCount = readCommandByLength(bytes, bytes.length - 1);
            if (nRecvCount <= 0) {
                bRet = false;

            } else {
                String strResult = new String(bytes);

                int idx = strResult.indexOf("\r\n");
                if (idx == -1) {
                    return false;
                }

                // remove char after "\r\n"
                String fmt = strResult.substring(0, idx);
                Log.d(TAG, "retcode:" + fmt);
                if ( fmt.compareTo("1") == 0){
                    bRet = true;
                }
            }
        } catch (IOException ex) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Errors and timeouts are ignored; whatever arrived is only logged.
     */
    private void dumpCommandBuffer() {
        try {
            byte bytes[] = new byte[8];
            int readLen = readCommandWithTimeout(bytes, bytes.length - 1, 300);
            if (readLen > 0) {
                Log.d(TAG, "dump:" + new String(bytes));
            }
        }catch(IOException ex){
        }
    }

    /**
     * True only when the byte at nBuffSize - 1 equals b; a null array, or a size that is not
     * positive or is too large, gives false.
     */
    private boolean checkRetCmdEndChar(byte[] arrBuff, int nBuffSize, byte b){
        if ( arrBuff == null){
            return false;
        }

        if ( nBuffSize <= 0){
            return false;
        }

        if (nBuffSize > arrBuff.length) {
            return false;
        }

        if ( arrBuff[nBuffSize - 1] != b){
            return false;
        }

        return true;
    }

    private void sendCommand(final byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new IllegalArgumentException("error command");
        }
        // This check turns a missing connection into an IOException, which each caller maps to its
        // own failure value.
        if(!mImpl.isConnected()) {
            throw new IOException("disconnect");
        }
        mImpl.write(bytes, bytes.length);
    }

    private void sendCommand(final String cmd) throws IOException {
        if (cmd == null || cmd.isEmpty()) {
            throw new IllegalArgumentException("error command");
        }
        if(!mImpl.isConnected()) {
            throw new IOException("disconnect");
        }
        mImpl.write(cmd);
    }

    private int readCommand(final byte[] bytes, int size) throws IOException {
        if(!mImpl.isConnected()) {
            throw new IOException("disconnect");
        }
        return mImpl.read(bytes, size);
    }

    private int readCommandByLength(final byte[] bytes, int size) throws IOException {
        if(!mImpl.isConnected()) {
            throw new IOException("disconnect");
        }
        return mImpl.readByLength(bytes, size);
    }

    private int readCommandWithTimeout(final byte[] bytes, int size, int timeout) throws IOException {
        if(!mImpl.isConnected()) {
            throw new IOException("disconnect");
        }
        return mImpl.readWithTimeout(bytes, size, timeout);
    }




}
