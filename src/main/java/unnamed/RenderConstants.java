package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Renderer-wide values for MeshBuilder.
 */
public final class RenderConstants {
    /** Coordinates are stored as shorts scaled by this factor. */
    public static final float COORD_SCALE = 8.0f;

    /** A new direct buffer for size shorts (vertex and index data get separate ones). */
    public static ShortBuffer newShortBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    }
}
