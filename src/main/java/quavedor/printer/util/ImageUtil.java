/*
 * Bitmap and pixel conversions for the printer. These cover RGB555 and RGB565 colour unpacking and
 * 1-bit monochrome images stored as hex text or raw bytes, where the most significant bit is the
 * leftmost pixel and a set bit is black. There are also Android helpers for transparency keying,
 * Drawable rasterising and rounded corners. The hex encoders depend on DataUtil.bytes2Ascii, and
 * hex2Bitmap decodes digits with the private ascii2Byte.
 */
package quavedor.printer.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /* RGB555 (little endian) -> [ARGB8888]
     * R/G/B	  0~31
     */
    public static int[] rgb555trgb8888(byte[] bytes, int count) {
        if (bytes.length < count * 2)
            return null;

        // Each 16-bit value holds 5 bits per channel, with red highest.
        int[] rgb_mask = {
                0x7C00,    //0111 1100 0000 0000	//R
                0x03E0,	   //0000 0011 1110 0000	//G
                0x001f,	   //0000 0000 0001 1111	//B
        };

        int rgb8888s[] = new int[count * 2];
        for (int i = 0; i < count; i++) {
            int value1 = bytes[i * 2] & 0x00ff;
            value1 += (bytes[i * 2 + 1] & 0x00ff) << 8;
            int R = (value1 & rgb_mask[0]) >> 10;
            int G = (value1 & rgb_mask[1]) >> 5;
            int B = (value1 & rgb_mask[2]);
            // Each channel is scaled from 0–31 to 0–248 by multiplying by 8, and alpha is forced
            // opaque: 0x7FFF gives 0xFFF8F8F8.
            rgb8888s[i] = 0xff000000 | R * 8 << 16 | G * 8 << 8 | B * 8;
        }

        return rgb8888s;
    }

    /* RGB555 (little endian) -> [RGB565]
     * R/B	  0~31
     * G	  0~63
     */
    public static int[] rgb555trgb565(byte[] bytes, int count) {
        if (bytes.length < count * 2)
            return null;

        int[] rgb565_mask = {
                0x7C00,    //0111 1100 0000 0000	//R
                0x03E0,	   //0000 0011 1110 0000	//G
                0x001f,	   //0000 0000 0001 1111	//B
        };

        int rgb565s[] = new int[count * 2];
        for (int i = 0; i < count; i++) {
            int value1 = bytes[i * 2] & 0x00ff;
            value1 += (bytes[i * 2 + 1] & 0x00ff) << 8;
            int R = (value1 & rgb565_mask[0]) >> 10;
            int G = (value1 & rgb565_mask[1]) >> 5;
            int B = (value1 & rgb565_mask[2]);
            // Green is doubled to widen its 5 bits to RGB565's 6-bit field: 0x7FFF gives 0xF800 |
            // 0x07C0 | 0x001F = 0xFFDF.
            rgb565s[i] = R << 11 | G * 2 << 5 | B;
        }

        return rgb565s;
    }

    /**
     * Pixels exactly equal to transparentColor keep their RGB but get alpha 0. The input bitmap is
     * recycled before returning, so the caller must not use rawBitmap afterwards.
     */
    public static Bitmap transparentBitmap(Bitmap rawBitmap, int transparentColor) {
        Bitmap transparentBitmap = Bitmap.createBitmap(rawBitmap.getWidth(), rawBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rawBitmap.getHeight(); y++) {
            for (int x = 0; x < rawBitmap.getWidth(); x++) {
                int pixel = rawBitmap.getPixel(x, y);
                if (pixel == transparentColor)
                    pixel &= 0x00ffffff;

                transparentBitmap.setPixel(x, y, pixel);
            }
        }

        rawBitmap.recycle();
        return transparentBitmap;
    }

    public static Bitmap hex2Bitmap(String hexStr, int width, int height) {
        // Rounds the width up to a multiple of 8; a width of 10 becomes 16, so each row reads 16/4
        // = 4 hex digits.
        int targetWidth = ((width + 7) / 8) * 8;
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888);
        byte[] hexBytes = hexStr.getBytes();
        for (int h = 0; h < height; h++) {
            for (int i = 0; i < targetWidth / 4; i++) {
                // Each hex digit encodes 4 pixels, and the row h starts at digit h * targetWidth /
                // 4.
                int byteData = ascii2Byte(hexBytes[h * targetWidth / 4 + i]);
                // Starts at the digit's high bit, so the leftmost of the 4 pixels comes from bit
                // 3; clear bits leave the pixel unset.
                int mask = 0x08;
                for (int j = 0; j < 4; j++) {
                    if ((byteData & mask) > 0)
                        bitmap.setPixel(i * 4 + j, h, Color.BLACK);

                    mask = mask >> 1;
                }
            }
        }

        return bitmap;
    }

    /**
     * Each row is packed into (width+7)/8 bytes and emitted as hex followed by CRLF, so a width of
     * 10 gives 2 bytes, or 4 hex digits, per line.
     */
    public static String bitmap2HexEx(Bitmap rawBitmap) {
        int[] colors = new int[rawBitmap.getWidth() * rawBitmap.getHeight()];
        rawBitmap.getPixels(colors, 0, rawBitmap.getWidth(), 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight());

        int w = rawBitmap.getWidth();
        int h = rawBitmap.getHeight();
        String hexData = "";
        byte tmp = 0;
        for (int row = 0; row < h; row++) {
            byte[] data = new byte[(rawBitmap.getWidth() + 7) / 8];
            for (int col = 0; col < w; col++) {
                // The comparison is on the signed ARGB int. Opaque pixels are ranked by red, then
                // green, then blue, so 0xff000000 counts as black. Fully transparent 0x00000000 is
                // positive and does not count.
                if (colors[row * w + col] < 0xff444444)	//BLACK
                    tmp |= 0x80 >> (col % 8);

			/* store each full byte, and the partial last byte of the row */
                if (col % 8 == 7 || col == w - 1) {
                    // col / 8 picks the byte for the current group of 8; for width 10, column 7
                    // fills data[0] and column 9 stores data[1] with only its two high bits set.
                    data[col / 8] = tmp;
                    // Resetting here keeps bits from one byte, or from the last byte of a row, out
                    // of the next.
                    tmp = 0;
                }
            }

            hexData += DataUtil.bytes2Ascii(data) + "\r\n";
        }

        return hexData;
    }

    /**
     * Bits are packed continuously across rows into one hex string with no line breaks, storing a
     * byte each time col % 8 reaches 7.
     */
    public static String bitmap2Hex(Bitmap rawBitmap) {
        int[] colors = new int[rawBitmap.getWidth() * rawBitmap.getHeight()];
        byte[] data = new byte[rawBitmap.getWidth() * rawBitmap.getHeight() / 8];
        rawBitmap.getPixels(colors, 0, rawBitmap.getWidth(), 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight());

        byte tmp = 0;
        int cnt = 0;
        int w = rawBitmap.getWidth();
        int h = rawBitmap.getHeight();

        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                if (colors[row * w + col] < 0xff444444)	//BLACK
                    tmp |= 0x80 >> (col % 8);

            			/* store each full byte */
                if (col % 8 == 7) {
                    data[cnt++] = tmp;
                    tmp = 0;
                }
            }
        }

        return DataUtil.bytes2Ascii(data);
    }

    /**
     * Reads b_width/8 bytes per row starting at dataOffset. With b_width 16, row 3 starts at
     * dataOffset + 6, and the high bit of each byte is the leftmost pixel.
     */
    public static Bitmap bytes2Bitmap(byte[] fullData, int dataOffset, int dataSize, int b_width, int b_height) {
        Bitmap rawBitmap = Bitmap.createBitmap(b_width, b_height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < b_height; i++) {
            for (int j = 0; j < b_width / 8; j++) {
                byte imageData = fullData[i * b_width / 8 + dataOffset + j];
                int bit = 0x80;
                for (int k = 0; k < 8; k++) {
                    if ((imageData & bit) > 0)
                        rawBitmap.setPixel(j * 8 + k, i, Color.BLACK);

                    bit = bit >> 1;
                }
            }
        }

        return rawBitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) // drawable 转换成bitmap
    {
        int width = drawable.getIntrinsicWidth();   // 取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        // Uses ARGB_8888 when the drawable may have transparency and the smaller RGB_565 only when
        // it reports itself opaque.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);        // 建立对应bitmap
        Canvas canvas = new Canvas(bitmap);         // 建立对应bitmap的画布
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);                      // 把drawable内容画到画布中
        return bitmap;
    }

    /**
     * 圆角bitmap
     *
     * @param bitmap 图片bitmap
     * @param pixels 圆角半径(如:10)
     * @return 圆角处理后的新bitmap
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final float pixels) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the output to fully transparent so the area outside the rounded rectangle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        // SRC_IN keeps the source bitmap only where the rounded rectangle was drawn, so the paint
        // colour matters only for its coverage.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Maps an ASCII hex digit ('0'–'9', 'a'–'f', 'A'–'F') to 0–15; any other byte counts as 0,
     * which turns its pixels off.
     */
    private static int ascii2Byte(byte data) {
        if (data >= 0x30 && data <= 0x39)
            return data - 0x30;
        else if (data >= 0x61 && data <= 0x66)
            return data - 0x61 + 0x0a;
        else if (data >= 0x41 && data <= 0x46)
            return data - 0x41 + 0x0a;
        else
            return 0;
    }

    public static int rgb565trgb8888(int rgb) {

        // Channels are scaled by 8, 4 and 8: 0xFFFF gives r=248, g=252, b=248, or 0xFFF8FCF8.
        int r = ((rgb >> 11) & 0x1f) * 8;
        int g = ((rgb >> 5) & 0x3f) * 4;
        int b = ((rgb) & 0x1f) * 8;
        return 0xff000000 | r << 16 | g << 8 | b;

    }

}
