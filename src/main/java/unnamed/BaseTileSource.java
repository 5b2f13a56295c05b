/*
 * Base for tile encoders whose sizes and keys derive from a tile's zoom level. encode,
 * getEncodedSize and computeIndex all go through getZoom, which by default returns baseLevel, so
 * overriding getZoom or baseLevel changes all three together. Subclasses supply the bytes through
 * loadTileBytes, and getMaxSize mixes in extraHash.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared tile-source behavior built on top of {@link TileEncoder}.
 */
public abstract class BaseTileSource implements TileEncoder {
    public final Logger logger = Logger.getLogger(this.getClass().getName());

    public abstract byte[] loadTileBytes(InputStream stream, int zero, int res, int pitch, int ninth, double thirteenth, double fifth, MapTile mapTile) throws IOException;

    @Override
    public long getEncodedSize(MapTile pTile, int sink, int size, double zoom, double rotation) {
        // Squares computeIndex: zoom level 5 with sink 3 gives 5 + 6 = 11, so the result is 121.
        long depth = computeIndex(pTile, sink, size, zoom, rotation);
        return depth * depth;
    }

    @Override
    public EncodedTile encode(MapTile pTile, int sink, int size, double zoom, double rotation) {

        int level = getZoom(pTile,size,zoom,rotation);
        int anchor = level + 1;

        try {
            // No stream is passed; loadTileBytes gets the level, then level + 1, sink, size, zoom
            // and rotation. A null result, or an IOException (which is logged), makes encode
            // return null.
            byte[] payload = loadTileBytes(null, level, anchor, sink, size, zoom, rotation, pTile);

            if (payload != null)
                return new EncodedTile(payload, level, level, sink);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.toString(), e);
        }
        return null;
    }

    @Override
    public long getMaxSize(MapTile pTile, int sink, int size, double zoom, double rotation) {
        // Folds hashCode, sink and extraHash together with factor 31: hash 1, sink 2 and extra 0
        // give (1 * 31 + 2) * 31 = 1023.
        long dim = (long) pTile.hashCode();
        dim = dim * 31L + (long) sink;
        dim = dim * 31L + extraHash(pTile,size,zoom,rotation);
        return dim;
    }

    public long extraHash(MapTile pTile,int size, double zoom, double rotation) {
        return 0L;
    }

    public int baseLevel(MapTile tile) {
        return tile.getZoomLevel();
    }

    public double normalizeAngle(double angle, long turns) {
        return AngleUtils.normalize(angle, 360L * turns);
    }

    public int getZoom(MapTile tile,int pitch, double zoomFraction, double rotation) {
        return baseLevel(tile);
    }

    public int computeIndex(MapTile pTile, int sink, int size, double zoom, double rotation) {
        int level = getZoom(pTile,size,zoom,rotation);
        int scale = sink * 2;
        return level + scale;
    }

    /**
     * Reads two bytes, high byte first, so bytes 1 and 2 give 258; Short.MIN_VALUE marks the end
     * of the stream.
     */
    public short readShort(InputStream stream) throws IOException {
        int hi = stream.read();
        int lo = stream.read();
        if (hi < 0 || lo < 0) {
            return Short.MIN_VALUE;
        }
        return (short) (lo | hi << 8);
    }

    public short readShortOrDefault(InputStream inputStream, short defaultValue) throws IOException {
        int hi = inputStream.read();
        int lo = inputStream.read();
        if (hi == -1 || lo == -1) return defaultValue;
        short value = (short) (lo | hi << 8);
        // A value equal to Short.MIN_VALUE also yields the default.
        return value == Short.MIN_VALUE ? defaultValue : value;
    }

    public int maxIndex(MapTile pTile) {
        return Integer.MAX_VALUE;
    }

    public int minIndex(MapTile tile) {
        return 0;
    }
}
