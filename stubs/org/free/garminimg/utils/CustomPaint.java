// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Stand-in for the garminimg library: a fill paint that repeats a pattern (TYP polygon patterns,
 * given as ARGB colours [row][column]).
 */
public class CustomPaint extends Paint {

    public final Bitmap pattern;

    public CustomPaint(int[][] pixels) {
        super(Paint.ANTI_ALIAS_FLAG);
        this.pattern = toBitmap(pixels);
        setStyle(Paint.Style.FILL);
        if (pattern != null) {
            setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }

    /** ARGB colours [row][column] to a bitmap; null for an empty matrix. */
    public static Bitmap toBitmap(int[][] pixels) {
        if (pixels == null || pixels.length == 0 || pixels[0].length == 0) {
            return null;
        }
        int h = pixels.length, w = pixels[0].length;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w && x < pixels[y].length; x++) {
                bm.setPixel(x, y, pixels[y][x]);
            }
        }
        return bm;
    }
}
