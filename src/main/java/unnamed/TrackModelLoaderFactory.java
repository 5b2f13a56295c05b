package unnamed;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The loader the app's Glide module registers for Track models read as ByteBuffer: a track's
 * picture is its shape drawn by TrackImageRenderer, as PNG bytes.
 */
public class TrackModelLoaderFactory {
    public TrackModelLoaderFactory() {
    }

    /** The PNG of the track's segments and waypoints, or null for a track without points. */
    public ByteBuffer loadData(Track track) {
        Bitmap b = TrackImageRenderer.getInstance().render(track, true, true, true);
        if (b == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return ByteBuffer.wrap(out.toByteArray());
    }
}
