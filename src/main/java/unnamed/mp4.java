package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Renderer-wide values for MeshBuilder: f is the scale from tile units to the short coordinates
 * the buckets write, g(n) gives a native-order buffer for n shorts.
 */
public final class mp4 {
    /** Coordinates are stored as shorts scaled by this factor. */
    public static final float f = 8.0f;

    /** A new direct buffer for size shorts (vertex and index data get separate ones). */
    public static ShortBuffer g(int size) {
        return ByteBuffer.allocateDirect(size * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    }
}
