package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Decodes parts of a large image: open it, ask its size, decode a window.
 */
public interface TileDecoder {

    void open(Context context, String path) throws java.io.IOException;

    int getWidth();

    int getHeight();

    /**
     * The image drawn at size fullWidth x fullHeight and moved by (offsetX, offsetY), cut to an
     * outWidth x outHeight bitmap.
     */
    Bitmap decode(int offsetX, int offsetY, int fullWidth, int fullHeight, int outWidth, int outHeight);

    void close();
}
