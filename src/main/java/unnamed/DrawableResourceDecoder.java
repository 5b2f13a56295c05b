/*
 * Decoder that accepts Drawable sources and turns each one into a Resource through
 * DrawableResources.wrap.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class DrawableResourceDecoder implements SourceDecoder {
   @Override
   public Resource decode(Object source, int width, int height, DecodeOptions2 options) {
      // The cast makes a non-Drawable source fail here with ClassCastException; decodeDrawable
      // then ignores width, height and options.
      return decodeDrawable((Drawable) source, width, height, options);
   }

   public Resource decodeDrawable(Drawable drawable, int width, int height, DecodeOptions2 options) {
      return DrawableResources.wrap(drawable);
   }

   public boolean isSupported(Drawable drawable, DecodeOptions2 options) {
      // Every Drawable is accepted, whatever the options.
      return true;
   }

   @Override
   public boolean canHandle(Object source, DecodeOptions2 options) {
      return this.isSupported((Drawable) source, options);
   }
}
