package unnamed;

import android.graphics.Bitmap;

/**
 * Receives a captured image of the map.
 */
public interface MapLayerListener {

    void onBitmap(Bitmap bitmap);
}
