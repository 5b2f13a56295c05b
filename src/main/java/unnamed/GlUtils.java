/*
 * Reads a framebuffer rectangle back through glReadPixels and repacks it as an ARGB_8888 bitmap
 * with top-down rows.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reading pixels back from OpenGL.
 */
public class GlUtils {

    /** The framebuffer area as a bitmap (rows flipped from GL's bottom-up order). */
    public static Bitmap readBitmap(int x, int y, int width, int height, GL10 gl) {
        // Four bytes per pixel, for GL_RGBA with GL_UNSIGNED_BYTE.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
        int[] px = new int[width * height];
        buf.rewind();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int r = buf.get() & 0xff, g = buf.get() & 0xff, b = buf.get() & 0xff, a = buf.get() & 0xff;
                // GL's first row is the bottom one, so with height 10 row 0 lands in bitmap row 9;
                // the R, G, B, A bytes are packed into one ARGB int.
                px[(height - 1 - row) * width + col] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
    }
}
