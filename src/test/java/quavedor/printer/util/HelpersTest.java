/*
 * Checks, under Robolectric so that Android's Bitmap, Color and system clock work in a plain JVM
 * test, how the helpers parse setting strings, convert between bytes and integers in both byte
 * orders, write hex text, turn one-bit bitmaps into hex and back, widen 16-bit colours, time out,
 * and name printer codes.
 */
package quavedor.printer.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.time.Duration;

import quavedor.printer.cmd.PrinterMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DataUtil, ImageUtil and PrinterMessage, as their callers use them, and the TimeoutCounter
 * that the links' reads rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * The default's type picks the overload and the return type: int, float, boolean or byte.
     */
    @Test
    public void settingStringsFallBackToTheirDefaults() {
        assertEquals(12, DataUtil.getValueofString("12", 3));
        assertEquals(3, DataUtil.getValueofString("x", 3));
        assertEquals(3, DataUtil.getValueofString((String) null, 3));
        assertEquals(1.5f, DataUtil.getValueofString("1.5", 0f), 0f);
        // A ratio is its first number divided by its second, so "16:9" gives about 1.778; a bad
        // number or a missing colon gives the default.
        assertEquals(16f / 9f, DataUtil.getRatiofString("16:9", 1f), 1e-6f);
        assertEquals(1f, DataUtil.getRatiofString("16:x", 1f), 0f);
        assertEquals(1f, DataUtil.getRatiofString("16", 1f), 0f);
        assertTrue(DataUtil.getValueofString(null, true));
        // Text that is present but not "true" gives false, not the default.
        assertFalse(DataUtil.getValueofString("yes", true));
        // 300 is outside the byte range, so the default 7 comes back rather than a wrapped 44.
        assertEquals((byte) 7, DataUtil.getValueofString("300", (byte) 7));
    }

    @Test
    public void bytesAndIntegersInBothByteOrders() throws Exception {
        // Offset 1 skips the leading 9, and little-endian 01 02 gives 1 + 2 × 256 = 513.
        assertEquals(513, DataUtil.bytes2Integer(new byte[]{9, 0x01, 0x02, 0, 0}, 1));
        assertEquals(513, DataUtil.bytes2IntegerBE(new byte[]{0, 0, 0x02, 0x01}, 0));
        // FE FF FF FF little-endian is 0xFFFFFFFE, which reads as -2 when signed.
        assertEquals(-2, DataUtil.bytes2Integer(new byte[]{(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 0));
        assertArrayEquals(new byte[]{0x01, 0x02, 0, 0}, DataUtil.integer2Bytes(513));
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 0, 0x7F}, DataUtil.integer2BytesBE(0x8000007F));
        // The bytes are read as 16-bit little-endian values: FF 00 gives 255 and 34 12 gives
        // 0x1234.
        assertArrayEquals(new int[]{255, 0x1234}, DataUtil.bytes2Integers(new byte[]{(byte) 0xFF, 0, 0x34, 0x12}, 2));
        // Three bytes cannot give the values asked for, so the result is null rather than a
        // partial array.
        assertNull(DataUtil.bytes2Integers(new byte[3], 2));
        StringWriter text = new StringWriter();
        // The text is read without flushing the BufferedWriter here, so writeLine itself must
        // flush for the line to show.
        DataUtil.writeLine(new BufferedWriter(text), "PL 1");
        assertEquals("PL 1\r\n", text.toString());
    }

    @Test
    public void hexIsTwoLowercaseDigitsPerByteAndBreaksEvery32Bytes() {
        assertEquals("1fa0", DataUtil.bytes2Ascii(new byte[]{0x1F, (byte) 0xA0}));
        assertEquals("", DataUtil.bytes2Ascii(new byte[0]));
        // 32 bytes fill the first 64 characters, then CR LF, then 2 characters for the 33rd byte,
        // with no break after the last line.
        String lines = DataUtil.bytes2AsciiEx(new byte[33]);
        assertEquals(64 + 2 + 2, lines.length());
        assertEquals("\r\n", lines.substring(64, 66));
    }

    @Test
    public void oneBitBitmapsGoToHexAndBack() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        // A 10-pixel row pads to 2 bytes, black is a set bit and the first pixel is the top bit.
        // Pixel 0 gives 0x80 and pixel 9 gives 0x40 in the second byte; every row, the last one
        // included, ends in CR LF.
        assertEquals("8000\r\n0040\r\n", ImageUtil.bitmap2HexEx(bitmap));

        // The width comes back rounded up to 16. Clear bits become 0, which is transparent, not
        // white.
        Bitmap back = ImageUtil.hex2Bitmap("8000" + "0040", 10, 2);
        assertEquals(16, back.getWidth());
        assertEquals(Color.BLACK, back.getPixel(0, 0));
        assertEquals(Color.BLACK, back.getPixel(9, 1));
        assertEquals(0, back.getPixel(1, 0));

        Bitmap whole = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        whole.eraseColor(Color.WHITE);
        whole.setPixel(15, 0, Color.BLACK);
        assertEquals("0001", ImageUtil.bitmap2Hex(whole));
        // Reading starts at offset 1, so pixel 15 comes from 00 01 and not from the 0x55.
        Bitmap fromBytes = ImageUtil.bytes2Bitmap(new byte[]{0x55, 0x00, 0x01}, 1, 2, 16, 1);
        assertEquals(Color.BLACK, fromBytes.getPixel(15, 0));
        assertEquals(0, fromBytes.getPixel(0, 0));
    }

    @Test
    public void sixteenBitColoursAreWidened() {
        // FF 7F is 0x7FFF, and each 5-bit channel of 31 shifted left by 3 gives 0xF8.
        assertEquals(0xFFF8F8F8, ImageUtil.rgb555trgb8888(new byte[]{(byte) 0xFF, 0x7F}, 1)[0]);
        assertEquals(0xFF080000, ImageUtil.rgb555trgb8888(new byte[]{0x00, 0x04}, 1)[0]);
        // Red 31<<11 | green 31<<6 | blue 31 gives 0xFFDF; green moves up one bit to fill its 6
        // bits.
        assertEquals(0xFFDF, ImageUtil.rgb555trgb565(new byte[]{(byte) 0xFF, 0x7F}, 1)[0]);
        // One byte is less than a 2-byte pixel, so the result is null.
        assertNull(ImageUtil.rgb555trgb565(new byte[1], 1));
        assertEquals(0xFFF8FCF8, ImageUtil.rgb565trgb8888(0xFFFF));
        // Only the low 16 bits count. 0x0020 is green's lowest bit, which widens to 0x04.
        assertEquals(0xFF000400, ImageUtil.rgb565trgb8888(0x10020));
    }

    @Test
    public void timeoutCounterMeasuresFromItsLastStart() {
        TimeoutCounter counter = new TimeoutCounter(100);
        counter.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        assertTrue(counter.isTimeout());
        // The false shows that isTimeout() restarted the count when it reported the timeout,
        // because the clock has not moved since.
        assertFalse("started again", counter.isTimeout(false));
    }

    @Test
    public void printerCodesHaveTheirTexts() {
        assertEquals("Cover Opend", PrinterMessage.getMsg(22));
        assertEquals("Offline", PrinterMessage.getMsg(0));
        assertEquals("Layout No be Used", PrinterMessage.getMsg(1006));
        // Codes without a text give an empty string, not null.
        assertEquals("", PrinterMessage.getMsg(10));
        assertEquals("", PrinterMessage.getMsg(1008));
        assertEquals("", PrinterMessage.getMsg(13));
        // Online matches code 10 even though getMsg(10) has no text.
        assertTrue(PrinterMessage.PrinterStatus.Online.equal(10));
    }
}
