/*
 * Static helpers for printer data: they parse strings with fallback defaults, write
 * CRLF-terminated lines, and pack or unpack 32-bit and 16-bit integers in either byte order. They
 * also render bytes as lowercase hex text, with an optional line break after every 32 bytes.
 */
package quavedor.printer.util;

import java.io.BufferedWriter;
import java.io.IOException;

public class DataUtil {

    public static final String seperateChar = "\t";
    /**
     * Indexed by a 4-bit nibble value from 0 to 15 to get its lowercase hex digit.
     */
    private static final char ascii_table[] =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
            };

    /**
     * A null string also lands in the catch, because Integer.parseInt reports null as a
     * NumberFormatException.
     */
    public static int getValueofString(String str, int defInt) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defInt;
        }
    }

    public static float getValueofString(String str, float defFloat) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return defFloat;
        }
    }

    /**
     * Parses "a:b" as a divided by b, so "16:9" gives about 1.778. Input with no colon, with more
     * than two parts such as "1:2:3", or with a non-numeric part returns defRatio. "1:0" yields
     * float Infinity rather than an exception.
     */
    public static float getRatiofString(String str, float defRatio) {
        if (str.contains(":")) {
            String[] params = str.split(":");
            if (params.length == 2) {
                try {
                    float f1 = Float.parseFloat(params[0]);
                    float f2 = Float.parseFloat(params[1]);
                    return f1 / f2;
                } catch (NumberFormatException e) {
                    // not a number: fall back to the default ratio
                }
            }
        }
        return defRatio;
    }

    public static boolean getValueofString(String str, boolean defBool) {
        if (str == null)
            return defBool;

        // Only "true", in any letter case, gives true; every other non-null string gives false,
        // not defBool.
        return Boolean.parseBoolean(str);

    }

    public static byte getValueofString(String str, byte defByte) {
        try {
            return Byte.parseByte(str);
        } catch (NumberFormatException e) {
            return defByte;
        }
    }

    /**
     * Flushes after every line, so each line reaches the underlying stream at once; an IOException
     * is printed and swallowed, and the caller is not told.
     */
    public static void writeLine(BufferedWriter out, String line) {
        try {
            out.write(line);
            out.write("\r\n");
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //LE
    public static int bytes2Integer(byte[] bytes, int pos) {
        // Reads 4 bytes from pos with the lowest byte first, so {01,02,03,04} gives 0x04030201; &
        // 0xff stops sign extension from corrupting the higher bits.
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val |= ((int) bytes[pos + i] & 0xff) << (i * 8);
        }
        return val;
    }

    //BE
    public static int bytes2IntegerBE(byte[] bytes, int pos) {
        // The byte at pos becomes the most significant, so {01,02,03,04} gives 0x01020304.
        int val = 0;
        for (int i = 3; i >= 0; i--) {
            val |= ((int) bytes[pos + i] & 0xff) << ((3 - i) * 8);
        }
        return val;
    }


    //LE
    public static byte[] integer2Bytes(int n) {
        byte b[] = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            // Casting to byte keeps only the low 8 bits, so the sign-extending >> on the top byte
            // does no harm; 0x01020304 gives {04,03,02,01}.
            b[i] = (byte) ((n & (0xff << offset)) >> offset);
        }
        return b;
    }

    //BE
    public static byte[] integer2BytesBE(int n) {
        byte b[] = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            // Same bytes as integer2Bytes written in reverse, so 0x01020304 gives {01,02,03,04}.
            b[b.length - 1 - i] = (byte) ((n & (0xff << offset)) >> offset);
        }
        return b;
    }

    public static int[] bytes2Integers(byte[] bytes, int count) {
        // Each value needs 2 input bytes, so a short array returns null instead of a partial
        // result.
        if (bytes.length < count * 2)
            return null;

        int[] colors = new int[count];
        for (int i = 0; i < colors.length; i++) {
            colors[i] =
                    bytes[i * 2] & 0xff;

            // Pairs are little-endian unsigned 16-bit values: {0x34,0x12} gives 0x1234.
            colors[i] +=
                    (bytes[i * 2 + 1] & 0xff) << 8;
        }

        return colors;
    }

    public static String bytes2Ascii(byte[] bytes) {
        int len = bytes.length;
        if (len <= 0)
            return "";

        StringBuilder strbud = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // The shift sign-extends negative bytes, but the & 0x0f mask keeps the index within 0
            // to 15; {0x0f,(byte)0xa0} gives "0fa0".
            byte b1 = (byte) ((bytes[i] >> 4) & (byte) 0x0f);
            byte b2 = (byte) (bytes[i] & (byte) 0x0f);

            strbud.append(ascii_table[b1]);
            strbud.append(ascii_table[b2]);
        }

        return strbud.toString();
    }

    public static String bytes2AsciiEx(byte[] bytes) {
        int len = bytes.length;
        if (len <= 0)
            return "";

        StringBuilder strbud = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            byte b1 = (byte) ((bytes[i] >> 4) & (byte) 0x0f);
            byte b2 = (byte) (bytes[i] & (byte) 0x0f);

            strbud.append(ascii_table[b1]);
            strbud.append(ascii_table[b2]);

            // Breaks the line after every 32 bytes, which is 64 hex characters.
            if ((i + 1) % 32 == 0)
                strbud.append("\r\n");
        }

        return strbud.toString();
    }

}
