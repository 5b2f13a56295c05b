package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Stand-in for QRGen (QRCode.from(text).withSize(w, h).bitmap(), JitPack only): a QR code of a
 * text as a black on white bitmap, encoded with ZXing's QRCodeWriter.
 */
public class QrCode {
    private final String text;
    private int width = 125;
    private int height = 125;

    private QrCode(String text) {
        this.text = text;
    }

    public static QrCode from(String text) {
        return new QrCode(text);
    }

    public QrCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** The code, or null when the text cannot be encoded. */
    public Bitmap bitmap() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
