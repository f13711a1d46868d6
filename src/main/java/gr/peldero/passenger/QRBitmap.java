/*
 * Encodes a text string as a 300-pixel plain-text QR code through QRCodeEncoder and hands back the
 * resulting Bitmap.
 */
package gr.peldero.passenger;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class QRBitmap {

    private static DateTimeFormatter dtfFrom = DateTimeFormat.forPattern("yyyyMMdd");
    private static DateTimeFormatter dtfTo = DateTimeFormat.forPattern("yyyy-MM-dd");

    private static DateTimeFormatter dtfFromTime = DateTimeFormat.forPattern("HH:mm"); //14:00
    private static DateTimeFormatter dtfToTime = DateTimeFormat.forPattern("HHmm"); //1400

    public static Bitmap createQR(String contents) {
        //Encode with a QR Code image
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(contents,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                300);
        Bitmap bitmap = null;

        // If encoding throws WriterException, the stack trace is printed and the method returns
        // null, so callers must check for null before showing the image.
        try {
           bitmap = qrCodeEncoder.encodeAsBitmap();

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitmap;
    }



}
