/*
 * Wraps one BitmapRegionDecoder opened from a file path or a content URI, with every method
 * synchronized so that calls from several threads run one at a time. decode maps the output window
 * back to source pixels, decodes only that region at a power-of-two subsample, and draws it scaled
 * into a new bitmap. After close, the size reads as 0 and decode returns null.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * TileDecoder over Android's BitmapRegionDecoder (file paths and content URIs).
 */
public class TileDecoderImpl implements TileDecoder {

    private BitmapRegionDecoder decoder;

    public TileDecoderImpl() {
    }

    @Override
    public synchronized void open(Context context, String path) throws IOException {
        if (path.startsWith("content:")) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                decoder = BitmapRegionDecoder.newInstance(in, false);
            }
        } else {
            decoder = BitmapRegionDecoder.newInstance(path, false);
        }
        if (decoder == null) {
            throw new IOException("cannot decode " + path);
        }
    }

    @Override
    public synchronized int getWidth() {
        return decoder == null ? 0 : decoder.getWidth();
    }

    @Override
    public synchronized int getHeight() {
        return decoder == null ? 0 : decoder.getHeight();
    }

    @Override
    public synchronized Bitmap decode(int offsetX, int offsetY, int fullWidth, int fullHeight, int outWidth, int outHeight) {
        if (decoder == null || fullWidth <= 0 || fullHeight <= 0 || outWidth <= 0 || outHeight <= 0) {
            return null;
        }
        // Source pixels per displayed pixel; a 4000-pixel-wide image shown 1000 pixels wide gives
        // sx = 4.
        double sx = (double) decoder.getWidth() / fullWidth, sy = (double) decoder.getHeight() / fullHeight;
        Rect src = new Rect((int) Math.floor(-offsetX * sx), (int) Math.floor(-offsetY * sy),
                (int) Math.ceil((-offsetX + outWidth) * sx), (int) Math.ceil((-offsetY + outHeight) * sy));
        Rect clipped = new Rect(src);
        // A window wholly outside the image gives null; any part that hangs off the image stays
        // transparent in the output.
        if (!clipped.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        int sample = 1;
        while (sample * 2 <= Math.min(sx, sy)) sample *= 2;
        o.inSampleSize = sample;
        Bitmap part = decoder.decodeRegion(clipped, o);
        if (part == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        // Places the clipped region at its offset inside the window, dividing by the scale to get
        // output pixels.
        RectF dst = new RectF((float) ((clipped.left - src.left) / sx), (float) ((clipped.top - src.top) / sy),
                (float) ((clipped.right - src.left) / sx), (float) ((clipped.bottom - src.top) / sy));
        new Canvas(out).drawBitmap(part, null, dst, null);
        part.recycle();
        return out;
    }

    @Override
    public synchronized void close() {
        if (decoder != null) {
            decoder.recycle();
            decoder = null;
        }
    }
}
