package gr.peldero.passenger;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a text into a square black and white barcode bitmap with zxing (QRBitmap: the tickets' QR codes).
 * Only plain text contents ("TEXT_TYPE") are used by the app, so the bundle of the other content types is not read.
 */
public class QRCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final int dimension;
    private String contents;
    private BarcodeFormat format;

    /**
     * bundle and type are not read. A null or unknown format name falls back to QR_CODE, so
     * valueOf's IllegalArgumentException never escapes. dimension is used as both the width and
     * the height in pixels.
     */
    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.dimension = dimension;
        this.contents = data;
        try {
            this.format = format == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(format);
        } catch (IllegalArgumentException e) {
            this.format = BarcodeFormat.QR_CODE;
        }
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        // Null or empty text gives a null bitmap instead of an exception, so callers must handle
        // null.
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        // hints stays null for text whose characters are all at most 0xFF, leaving zxing's default
        // character set.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major ARGB buffer: pixel (x, y) sits at y*width + x, so a width of 300 puts (5, 2)
        // at index 605.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // UTF-8 only when the text is not plain ISO-8859-1 (e.g. Greek names)
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
