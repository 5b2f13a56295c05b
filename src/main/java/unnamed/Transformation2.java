package unnamed;

import android.content.Context;

import java.security.MessageDigest;

/**
 * A change applied to a decoded image resource (crop, scale...) before it is shown or cached. The
 * disk cache key of a request includes the transformation's own key, so two requests that differ
 * only in their transformation are cached apart.
 */
public interface Transformation2 {
    /** Returns the transformed resource, sized for outWidth x outHeight, or resource itself. */
    Resource transform(Context context, Resource resource, int outWidth, int outHeight);

    /** Adds what identifies this transformation to the cache key digest. */
    void updateDiskCacheKey(MessageDigest messageDigest);
}
