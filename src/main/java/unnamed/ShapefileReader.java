/*
 * Parses a shapefile, read whole into memory, into a Track. After the 100-byte header it walks the
 * records: each point record becomes a waypoint and each polyline or polygon part a segment.
 * Record headers are big-endian and contents little-endian, so the byte order is set before each
 * read. Returns null when nothing usable was found.
 */
package unnamed;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ESRI shapefile (.shp) with coordinates in degrees (WGS84): each part of a polyline or
 * polygon becomes a segment, each point a waypoint. Elevation (Z shapes) is read when present.
 */
public abstract class ShapefileReader {

    public static Track read(String path) throws Exception {
        byte[] data;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            data = new byte[(int) f.length()];
            f.readFully(data);
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        // The file code 9994 is stored big-endian in the first four header bytes.
        if (buf.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) throw new Exception("not a shapefile");
        Track track = new Track();
        List<PolylineShape> shapes = new ArrayList<>();
        int pos = 100;
        while (pos + 8 <= data.length) {
            // The length counts 16-bit words, so 28 words are 56 bytes; the 8 skipped bytes are
            // the record number and this length.
            int contentLength = buf.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            int content = pos + 8;
            pos = content + contentLength;
            // A record running past the data's end stops reading.
            if (pos > data.length) break;
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int type = buf.getInt(content);
            switch (type) {
                case 1: case 11: case 21: {
                    double x = buf.getDouble(content + 4), y = buf.getDouble(content + 12);
                    // Only type 11 carries z, at offset 20; types 1 and 21 get 0.
                    float z = type == 11 ? (float) buf.getDouble(content + 20) : 0f;
                    track.getMarkers().add(new Waypoint(track, 0, 0, x, y, z, null, 1, "", ""));
                    break;
                }
                case 3: case 5: case 13: case 15: case 23: case 25: {
                    // Bytes 4 to 36 hold the bounding box, skipped.
                    int numParts = buf.getInt(content + 36);
                    int numPoints = buf.getInt(content + 40);
                    int partsAt = content + 44;
                    int pointsAt = partsAt + 4 * numParts;
                    boolean hasZ = type == 13 || type == 15;
                    // The points are followed by a 16-byte z range, then one z per point.
                    int zAt = pointsAt + 16 * numPoints + 16;
                    for (int p = 0; p < numParts; p++) {
                        int from = buf.getInt(partsAt + 4 * p);
                        // With parts [0, 5] and 9 points, the parts are points 0–4 and 5–8.
                        int to = p + 1 < numParts ? buf.getInt(partsAt + 4 * (p + 1)) : numPoints;
                        List<TrackPoint> points = new ArrayList<>();
                        for (int i = from; i < to; i++) {
                            double x = buf.getDouble(pointsAt + 16 * i), y = buf.getDouble(pointsAt + 16 * i + 8);
                            // A z beyond the record's end becomes 0.
                            float z = hasZ && zAt + 8 * i + 8 <= pos ? (float) buf.getDouble(zAt + 8 * i) : 0f;
                            points.add(new TrackPoint(x, y, z, 0L));
                        }
                        // Parts of fewer than two points are dropped.
                        if (points.size() < 2) continue;
                        PolylineShape shape = new PolylineShape(track);
                        shape.setPointsWithLength(points);
                        shapes.add(shape);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (shapes.isEmpty() && track.getMarkers().isEmpty()) return null;
        if (!shapes.isEmpty()) track.setSegments(shapes);
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        track.setBaseName(dot > 0 ? name.substring(0, dot) : name);
        TrackStorage.attach(track);
        return track;
    }
}
