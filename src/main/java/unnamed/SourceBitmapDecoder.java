/*
 * Decodes ImageDecoder sources into bitmaps, passing the requested width, height and options to a
 * header listener and wrapping the result as a resource tied to this decoder's bitmap pool.
 * handlesSource accepts every source. The generic handles and decode cast their Object argument to
 * ImageDecoder.Source, so any other type fails with a ClassCastException.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.util.Log;

import java.io.IOException;

/** A wrapper that uses {@link ImageDecoder} to decode Bitmaps from {@link ImageDecoder.Source Sources}. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class SourceBitmapDecoder implements ResourceDecoder {
  // Each decoder owns a separate pool, and every resource it returns is given that pool.
  public final BitmapPool2 bitmapPool = new DefaultBitmapPool();

  @Override
  public boolean handles(Object source, DecodeOptions2 options) {
    return handlesSource((ImageDecoder.Source) source, options);
  }

  @Override
  public Resource decode(
          Object source, int width, int height, DecodeOptions2 options)
          throws IOException {
    return decodeBitmap((ImageDecoder.Source) source, width, height, options);
  }

  public Resource decodeBitmap(
      ImageDecoder.Source source, int width, int height, DecodeOptions2 options)
      throws IOException {
    ImageDecoder.OnHeaderDecodedListener listener =
        new HeaderDecodedListener(width, height, options);
    Bitmap decoded = ImageDecoder.decodeBitmap(source, listener);
    // Logs decoded versus requested size only when verbose logging is enabled for this tag.
    if (Log.isLoggable("BitmapImageDecoder", Log.VERBOSE)) {
      Log.v(
          "BitmapImageDecoder",
          "Decoded ["
              + decoded.getWidth()
              + "x"
              + decoded.getHeight()
              + "] for ["
              + width
              + "x"
              + height
              + "]");
    }
    return new DecodedBitmapResource(decoded, bitmapPool);
  }


  public boolean handlesSource(ImageDecoder.Source source, DecodeOptions2 options) {
    return true;
  }
}
