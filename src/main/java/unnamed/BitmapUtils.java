/*
 * Static bitmap helpers for small marker pictures and for image transforms. loadPicture picks a
 * loader by the path's scheme: content, http, jar or a local file. For a local file it tries a
 * platform thumbnail, then the EXIF thumbnail, then a sampled full decode, and draws the result
 * into a rounded square inside a placeholder drawable. decodeSampled and loadBitmap, and
 * loadPicture's full-decode fallback, turn the image upright through readRotation and
 * exifToDegrees. The static initializer reads the screen density from Aplicacion.instance when the
 * class loads, so that instance must already exist. invertColors, tint and copyToSquare recycle
 * the bitmap they are given, so callers must not draw it afterwards.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BitmapUtils {
    /**
     * Side in pixels of the square picture area that loadPicture fills, set once by the static
     * initializer.
     */
    public static final int SIZE;
    public static final Path CLIP_PATH;
    public static final Rect DEST_RECT;

    /**
     * Additive precedence binds tighter than the shifts, so this is
     * ((((alpha<<8)+red)<<8)+green)<<8)+blue. For example, (255, 255, 0, 0) gives 0xFFFF0000.
     * Components above 255 spill into the next channel because they are added, not masked.
     */
    public static int packColor(int alpha, int red, int green, int blue) {
        return (((alpha << 8) + red << 8) + green << 8) + blue;
    }

    /**
     * Returns a placeholder drawable with the picture drawn into it. If decoding fails or the
     * placeholder is null, it returns the wpts_foto drawable instead, so the caller always gets a
     * resource-based bitmap and never the raw picture.
     */
    public static Bitmap loadPicture(String path) {
        Bitmap result = null;
        Bitmap placeholder = BitmapDecoder.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_picture);

        try {
            String localPath = path.startsWith("file://") ? path.substring(7) : path;
            if (localPath.startsWith("content://")) {
                try (InputStream stream = Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(localPath))) {
                    result = BitmapFactory.decodeStream(stream);
                } catch (Exception ignored) {
                    // keeps what was decoded before the failure, if anything
                }
            } else if (localPath.startsWith("http")) {
                result = Aplicacion.instance.getMapManager().getBitmap(localPath, null, 0, 0, true);
            } else if (localPath.startsWith("jar://")) {
                // Jar entries go through decodeSampled with thumbnail cropping, so they arrive
                // already SIZE×SIZE.
                result = decodeSampled(localPath, (float) SIZE, (float) SIZE, true);
            } else {
                // Only API 29 and later have ThumbnailUtils.createImageThumbnail with a File;
                // older devices go straight to the EXIF thumbnail.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        result = ThumbnailUtils.createImageThumbnail(new File(localPath), new Size(SIZE, SIZE), null);
                    } catch (Exception ignored) {
                        // falls through to the EXIF thumbnail
                    }
                }
                if (result == null) {
                    // The EXIF thumbnail embedded in the file avoids decoding the full image; if
                    // there is none, result stays null and the full decode below runs.
                    ExifReader exifReader = new ExifReader(localPath);
                    final byte[] thumbnail = exifReader.getThumbnail();
                    if (thumbnail != null) {
                        result = BitmapDecoder.decodeByteArray(thumbnail, 0, thumbnail.length);
                    }
                }
                if (result == null) {
                    try {
                        // Full decode at SIZE. The EXIF rotation is read only for a successful
                        // decode. The unrotated bitmap is recycled once the rotated copy exists.
                        // The two thumbnail paths above are not rotated.
                        result = BitmapDecoder.decodeFile(localPath, SIZE, SIZE);
                        float rotation = (result == null) ? 0 : readRotation(localPath);
                        if (result != null && rotation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.preRotate(rotation);
                            final Bitmap rotatedResult = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                            recycle(result);
                            result = rotatedResult;
                        }
                    } catch (Exception ignored) {
                        // falls back to the unrotated bitmap
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure, including one from the EXIF reader, ends in the fallback drawable
            // chosen below.
            result = null;
        }
        if (result != null && placeholder != null) {
            final Canvas canvas = new Canvas(placeholder);
            canvas.clipPath(CLIP_PATH);
            final Bitmap bmp = result;
            // The source is the top-left square of side min(width, height), so wide or tall images
            // are cropped from that corner rather than centred. For example, 200×100 uses
            // (0,0,100,100), scaled into DEST_RECT.
            final int w = Math.min(bmp.getWidth(), bmp.getHeight());
            final Rect bmpRect = new Rect(0, 0, w, w);
            canvas.drawBitmap(bmp, bmpRect, DEST_RECT, null);
        } else {
            placeholder = BitmapDecoder.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_foto);
        }
        return placeholder;
    }

    /**
     * Scales the input to a 41.5dp square, ignoring aspect ratio, and clips it to a circle of
     * radius 20.75dp centred on that square. At density 2 this gives an 83×83 bitmap with radius
     * 41.5. The input is not recycled.
     */
    public static Bitmap toCircle(final Bitmap bitmap) {
        final Path clipPath = new Path();
        final float density = Aplicacion.instance.config.density;
        clipPath.addCircle(20.75f * density, 20.75f * density, 20.75f * density, Path.Direction.CW);
        final float density2 = Aplicacion.instance.config.density;
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (41.5f * density2), (int) (41.5f * density2), false);
        final Bitmap circleBitmap = Bitmap.createBitmap(scaledBitmap.getHeight(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(circleBitmap);
        canvas.clipPath(clipPath);
        canvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, null);
        return circleBitmap;
    }

    /**
     * Draws a white (-1 is 0xFFFFFFFF), anti-aliased, bold 11dp label over a copy of the bitmap.
     * The text is centred horizontally, with its baseline at height/1.3, about 77% of the way
     * down.
     */
    public static Bitmap drawLabel(final Bitmap bitmap, final String text) {
        final Bitmap copiedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(copiedBitmap);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        final Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(-1);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        paint.setTextSize(11.0f * Aplicacion.instance.config.density);
        // Negative half of the text width, added to the horizontal centre to centre the text. For
        // example, with width 100 and text 40px wide, x = 50 − 20 = 30.
        final float textWidth = -paint.measureText(text) / 2.0f;
        canvas.drawText(text, (float) bitmap.getWidth() / 2.0f + textWidth, (float) bitmap.getHeight() / 1.3f, paint);
        return copiedBitmap;
    }

    /**
     * Streams in 48 KiB chunks. Every exception is swallowed, so the method returns the same way
     * whether or not the copy finished.
     */
    public static void copyFile(String in, String out) {
        try {
            try (final InputStream input = FileUtils.openInputStream(in); final OutputStream output = SafFileUtils.openOutputStream2(Aplicacion.instance, new File(out), false)) {
                final byte[] buf = new byte[49152];
                int bytesRead;
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            // copy failures are ignored
        }
    }

    /**
     * Alpha is forced to 255, so transparency is dropped. With colorInvert each channel is
     * inverted; otherwise the pixel becomes grey at the largest inverted channel. For example,
     * 0xFF336699 gives 0xFFCC9966 or 0xFFCCCCCC.
     */
    public static Bitmap invertColors(final Bitmap original) {
        int A;
        int R;
        int G;
        int B;
        final int pixels = original.getHeight() * original.getWidth();
        final int width = original.getWidth();
        final int height = original.getHeight();
        final int[] allpixels = new int[pixels];
        original.getPixels(allpixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < allpixels.length; ++i) {
            A = 255;
            R = 255 - ((allpixels[i] & 16711680) >> 16);
            G = 255 - ((allpixels[i] & 65280) >> 8);
            B = 255 - (allpixels[i] & 255);
            if (Aplicacion.instance.config.colorInvert) {
                allpixels[i] = (A << 24 | (R << 16) | (G << 8) | B);
            } else {
                final int v = maxOf(new int[]{R, G, B});
                allpixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
        }
        Bitmap.Config config = original.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        // The pixels are already copied into allpixels, so the original can be freed before the
        // new bitmap is built from them.
        recycle(original);
        return Bitmap.createBitmap(allpixels, 0, width, width, height, config);
    }

    /**
     * Reads array[0] first, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static int maxOf(final int[] array) {
        int max = array[0];
        for (final int num : array) {
            if (num > max) {
                max = num;
            }
        }
        return max;
    }

    /**
     * Full-size decode with no sampling. An SVG, detected by extension only, is decoded at size
     * 0,0. If decoding yields null and a rotation applies, createBitmap throws, and that path also
     * returns null.
     */
    public static Bitmap loadBitmap(final String path) {
        try (final InputStream inputStream = FileUtils.openInputStream(path)) {
            Bitmap bitmap;
            String lowerCase = path.toLowerCase();
            if (lowerCase.endsWith(".svg")) {
                bitmap = SvgDecoder.decode(inputStream, 0.0f, 0.0f);
            } else {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            float rotation = readRotation(path);
            if (rotation > 0.0f) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Two passes. The first reads only the bounds. The stream is then reopened because the first
     * pass consumed it. For raster images, inSampleSize is the truncated smaller ratio of size to
     * request: 4000×3000 at 88×88 gives min(45.4, 34.1) → 34. An SVG is rendered at the requested
     * size with no sampling.
     */
    public static Bitmap decodeSampled(final String path, final float reqWidth, final float reqHeight, boolean isThumbnail) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (
                    final InputStream opt = FileUtils.openInputStream(path)
            ) {
                BitmapFactory.decodeStream(opt, null, options);
            }
            final int width = options.outWidth;
            final int height = options.outHeight;
            int inSampleSize = 1;
            options.inJustDecodeBounds = false;

            Bitmap bitmap = null;
            try (final InputStream inputStream = FileUtils.openInputStream(path)) {
                if (path.toLowerCase().endsWith(".svg")) {
                    bitmap = SvgDecoder.decode(inputStream, reqWidth, reqHeight);
                } else {
                    inSampleSize = (int) Math.min(width / reqWidth, height / reqHeight);
                    options.inSampleSize = inSampleSize;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                }
            }
            if (bitmap == null) {
                return bitmap;
            }
            float rotation = readRotation(path);
            if (rotation > 0.0f) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // extractThumbnail centre-crops and scales to exactly reqWidth×reqHeight after the
            // rotation, so the crop follows the upright image.
            if (isThumbnail) {
                return ThumbnailUtils.extractThumbnail(bitmap, (int) reqWidth, (int) reqHeight);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Raises the shorter side to minDimen first. Only when that is not needed does it lower the
     * longer side to maxDimen. So 50×200 with limits 100 and 150 becomes 100×400, and the minimum
     * wins. The same object is returned unscaled when the factor is 1 or a side would truncate to
     * 0.
     */
    public static Bitmap scaleToFit(final Bitmap original, final float minDimen, final float maxDimen) {
        if (original == null) {
            return null;
        }
        float scaleFactor = 1.0f;
        if (Math.min(original.getWidth(), original.getHeight()) < minDimen) {
            scaleFactor = minDimen / (float) Math.min(original.getWidth(), original.getHeight());
        } else if (Math.max(original.getWidth(), original.getHeight()) > maxDimen || original.getWidth() > maxDimen || original.getHeight() > maxDimen) {
            scaleFactor = maxDimen / (float) Math.max(original.getWidth(), original.getHeight());
        }
        final int width = (int) (original.getWidth() * scaleFactor);
        final int height = (int) (original.getHeight() * scaleFactor);
        if (scaleFactor != 1.0f && width > 0 && height > 0) {
            return Bitmap.createScaledBitmap(original, width, height, false);
        }
        return original;
    }

    /**
     * A missing Orientation tag defaults to 1, meaning upright. Any reader exception yields 0. The
     * degrees are truncated to an int before being returned as a float.
     */
    public static float readRotation(String path) {
        float f = 0.0f;
        try {
            ExifReader exifReader = new ExifReader(path);
            f = exifReader.getAttributeInt("Orientation", 1);
            f = exifToDegrees((int) f);
        } catch (Exception ignored) {
            return 0.0f;
        }
        return (int) f;
    }

    /**
     * Only the three pure rotations are mapped. Any other value, including the mirrored
     * orientations, gives 0, so mirrored images are left as they are.
     */
    public static float exifToDegrees(int exifOrientation) {
        if (exifOrientation == 6) {
            return 90.0f;
        } else {
            if (exifOrientation == 3) {
                return 180.0f;
            } else if (exifOrientation == 8) {
                return 270.0f;
            } else {
                return 0;
            }
        }
    }

    /**
     * MULTIPLY multiplies each channel of the source by the colour's channel, so white areas take
     * the colour and black stays black. The result is always ARGB_8888.
     */
    public static Bitmap tint(final Bitmap bmp, final int color) {
        final Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        final Bitmap bmpOut = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvasBmp = new Canvas(bmpOut);
        canvasBmp.drawBitmap(bmp, 0.0f, 0.0f, paint);
        recycle(bmp);
        return bmpOut;
    }

    /**
     * Draws at the origin without scaling: a larger input is cut to its top-left size×size, and a
     * smaller one leaves transparent margins.
     */
    public static Bitmap copyToSquare(final Bitmap original, final int size) {
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0.0f, 0.0f, null);
        recycle(original);
        return result;
    }

    public static Bitmap scaleSquare(final Bitmap bitmap, final int size) {
        // Stretches to size×size without keeping the aspect ratio, with filtering on.
        final Bitmap result = Bitmap.createScaledBitmap(bitmap, size, size, true);
        recycle(bitmap);
        return result;
    }

    /* Creating and freeing bitmaps without failing on low memory. */

    /** A new bitmap, or null when there is no memory for it. */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Null and already-recycled bitmaps are ignored, so calling this twice on one bitmap does
     * nothing the second time.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    static {
        // Everything is derived from density. At density 2: inset 4, corner radius 8, SIZE 96 − 8
        // = 88, and DEST_RECT (4,4,92,92). So the picture fills a 48dp square less a 2dp border on
        // each side.
        final float density = Aplicacion.instance.config.density;
        final int inset = (int) (2.0f * density);
        final int corner = inset * 2;
        SIZE = (int) (density * 48.0f) - corner;
        CLIP_PATH = new Path();
        final RectF rect = new RectF(inset, inset, inset + SIZE, inset + SIZE);
        CLIP_PATH.addRoundRect(rect, (float) corner, (float) corner, Path.Direction.CW);
        DEST_RECT = new Rect(inset, inset, SIZE + inset, SIZE + inset);
    }
}
