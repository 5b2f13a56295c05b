package unnamed;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a tiny valid Mapsforge binary map file (format version 4) for tests: the header over a
 * bounding box, one zoom interval (levels 0..21; its base level the largest up to 14 at which the
 * box lies in one tile), its tile index and that one tile, holding one closed way: the box's
 * outline, tagged {@code natural=water}, on layer 0 at every level.
 * <p>
 * Mapsforge's built-in default theme fills {@code natural=water} with {@code #B3DDFF} over its
 * map background {@code #F8F8F8}; a theme of one's own can draw the way with a rule
 * {@code <rule e="way" k="natural" v="water">}. The file holds no POI and no names, so nothing is
 * drawn over the area.
 */
public final class MapsforgeTestMap {

    private MapsforgeTestMap() {
    }

    /** Writes the map of the box (degrees) to dest and returns dest. */
    public static File write(File dest, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        byte base = 14;
        while (base > 0 && (MercatorProjection.longitudeToTileX(minLon, base) != MercatorProjection.longitudeToTileX(maxLon, base)
                || MercatorProjection.latitudeToTileY(maxLat, base) != MercatorProjection.latitudeToTileY(minLat, base))) {
            base--;
        }
        int tileX = MercatorProjection.longitudeToTileX(minLon, base);
        int tileY = MercatorProjection.latitudeToTileY(maxLat, base);
        double tileLat = MercatorProjection.tileYToLatitude(tileY, base);
        double tileLon = MercatorProjection.tileXToLongitude(tileX, base);
        byte zoomMin = 0, zoomMax = 21;

        // The way: the outline of the box, closed, coordinates relative to the tile's top-left
        // corner (first node), then deltas to the node before, latitude before longitude.
        double[][] nodes = {{maxLat, minLon}, {maxLat, maxLon}, {minLat, maxLon}, {minLat, minLon}, {maxLat, minLon}};
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(0xff); // sub-tile bitmap: every sub-tile
        way.write(0xff);
        way.write((0 + 5) << 4 | 1); // layer 0 (stored +5), one tag
        vbeU(way, 0); // tag 0: natural=water
        way.write(0); // no name, house number, reference, label position or data block count
        vbeU(way, 1); // one coordinate block (the outer ring)
        vbeU(way, nodes.length);
        int lastLat = micro(tileLat), lastLon = micro(tileLon);
        for (double[] n : nodes) {
            int lat = micro(n[0]), lon = micro(n[1]);
            vbeS(way, lat - lastLat);
            vbeS(way, lon - lastLon);
            lastLat = lat;
            lastLon = lon;
        }

        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        for (int z = zoomMin; z <= zoomMax; z++) {
            vbeU(tile, 0); // POIs first shown at this level
            vbeU(tile, z == zoomMin ? 1 : 0); // ways first shown at this level
        }
        vbeU(tile, 0); // first way offset: no POIs before it
        vbeU(tile, way.size());
        way.writeTo(tile);

        // Sub-file: the index of its one tile (5 bytes, offset from the sub-file's start), the tile.
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        long tileOffset = 5;
        for (int i = 4; i >= 0; i--) {
            sub.write((int) (tileOffset >>> (8 * i)) & 0xff);
        }
        tile.writeTo(sub);

        byte[] head = header(0, 0, base, zoomMin, zoomMax, sub.size(), minLat, minLon, maxLat, maxLon);
        long start = head.length;
        long fileSize = start + sub.size();
        head = header(fileSize, start, base, zoomMin, zoomMax, sub.size(), minLat, minLon, maxLat, maxLon);
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(head);
            sub.writeTo(out);
        }
        return dest;
    }

    private static byte[] header(long fileSize, long subStart, byte base, byte zoomMin, byte zoomMax, long subSize,
                                 double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(rest);
        d.writeInt(4); // file version
        d.writeLong(fileSize);
        d.writeLong(1600000000000L); // date of the map data
        d.writeInt(micro(minLat));
        d.writeInt(micro(minLon));
        d.writeInt(micro(maxLat));
        d.writeInt(micro(maxLon));
        d.writeShort(256); // tile size the map was made for
        string(rest, "Mercator");
        rest.write(0x04); // flags: "created by" follows
        string(rest, "MapsforgeTestMap");
        d.writeShort(0); // POI tags
        d.writeShort(1); // way tags
        string(rest, "natural=water");
        rest.write(1); // zoom intervals
        rest.write(base);
        rest.write(zoomMin);
        rest.write(zoomMax);
        d.writeLong(subStart);
        d.writeLong(subSize);
        d.flush();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        new DataOutputStream(all).writeInt(rest.size());
        rest.writeTo(all);
        return all.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        vbeU(out, b.length);
        out.write(b, 0, b.length);
    }

    /** Variable byte encoding, unsigned: 7 bits a byte, low bits first, high bit = more follow. */
    private static void vbeU(ByteArrayOutputStream out, long v) {
        while (v > 0x7f) {
            out.write((int) (v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    /** Variable byte encoding, signed: as unsigned, but the last byte holds 6 bits and the sign (0x40). */
    private static void vbeS(ByteArrayOutputStream out, int value) {
        long v = Math.abs((long) value);
        while (v > 0x3f) {
            out.write((int) (v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write((int) v | (value < 0 ? 0x40 : 0));
    }
}
