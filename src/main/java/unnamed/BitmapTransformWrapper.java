/*
 * Applies a bitmap transformation to an animated GifImage resource. The wrapped transformation
 * runs on the first frame, and the wrapped transformation and that frame's result are then stored
 * on the GifImage, which is returned as the same resource. The cache key, equality and hash all
 * come from the wrapped transformation.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.security.MessageDigest;

public class BitmapTransformWrapper implements Transformation2 {
  public final Transformation2 wrapped;

  public BitmapTransformWrapper(Transformation2 bitmapTransformation) {
    wrapped = (Transformation2) Checks.checkNotNull(bitmapTransformation);
  }

  @Override
  public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
    GifImage gifDrawable = (GifImage) resource.get();
    BitmapPool2 bitmapPool = com.bumptech.glide.Glide.get(context).getBitmapPool();
    Bitmap initialBitmap = gifDrawable.getFirstFrame();
    Resource bitmapResource = new PooledBitmapResource(initialBitmap, bitmapPool);
    Resource transformedResource = wrapped.transform(context, bitmapResource, outWidth, outHeight);
    // The temporary first-frame resource is recycled only when the transformation returned a
    // different resource, since recycling a returned one would free the bitmap read on the next
    // line.
    if (!bitmapResource.equals(transformedResource)) {
      bitmapResource.recycle();
    }
    Bitmap transformedBitmap = (Bitmap) transformedResource.get();
    gifDrawable.setFrameTransformation(wrapped, transformedBitmap);
    return resource;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    wrapped.updateDiskCacheKey(messageDigest);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof BitmapTransformWrapper) {
      BitmapTransformWrapper other = (BitmapTransformWrapper) o;
      return wrapped.equals(other.wrapped);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return wrapped.hashCode();
  }
}
