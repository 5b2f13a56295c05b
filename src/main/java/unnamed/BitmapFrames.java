/*
 * Declares a frame source that is prepared, stepped with advance and cleared, and that exposes the
 * current frame's bitmap, raw data, delay and index. A nested pool contract supplies and takes
 * back bitmaps and byte or int pixel arrays.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** Source of image frames */
public interface BitmapFrames {
    void prepare();

    int getSize();

    ByteBuffer getData();

    int getFrameDelay();

    int getFrameCount();

    Bitmap getBitmap();

    void advance();

    void clear();

    int getCurrentIndex();

    void setConfig(Bitmap.Config config);

    /** Supplies and takes back bitmaps and pixel arrays */
    interface PixelPool {

        byte[] obtainByteArray(int bytesPerFrame);

        int[] obtainIntArray(int length);

        void releaseByteArray(byte[] pixels);

        void releaseIntArray(int[] pixels);

        Bitmap obtainBitmap(int width, int height, Bitmap.Config config);

        void releaseBitmap(Bitmap bitmap);
    }
}
