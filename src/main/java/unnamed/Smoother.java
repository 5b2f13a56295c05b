/*
 * Turns track points into x/y chart series. Each compute* method copies a segment's points through
 * points and adds up the distance between consecutive points with GeoUtils.distance. It emits a
 * pair whenever its sampling rule fires, with x chosen by unit through x. toData packs these pairs
 * into a ChartData and tracks its min and max y. smooth chains several sections' series end to
 * end, and computeValues places markers along the whole track.
 */
package unnamed;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns track segments into chart entries. x is the distance from the start of the track (m), or,
 * when the unit is not 0, the time from its start (ms). Each compute* gives one section's values
 * with x from the section's start; smooth joins the sections, each one continuing where the
 * previous ended, and maps x and y to the chart's units.
 */
public abstract class Smoother {

    /**
     * Given one section, returns its series with x measured from that section's start, as the
     * compute* methods do.
     */
    public interface SectionValues {
        TrackSpeedCalculator.ChartData apply(RouteSection<? extends PointModel> section);
    }

    public interface AxisMap {
        float map(float value);
    }

    public static ArrayList<Entry> smooth(List<? extends RouteSection<? extends PointModel>> sections, SectionValues values, AxisMap xMap, AxisMap yMap) {
        ArrayList<Entry> entries = new ArrayList<>();
        float offset = 0f;
        for (RouteSection<? extends PointModel> section : sections) {
            TrackSpeedCalculator.ChartData data = values.apply(section);
            float last = 0f;
            for (int i = 0; i < data.xValues.length; i++) {
                last = data.xValues[i];
                entries.add(new Entry(xMap.map(offset + last), yMap.map(data.yValues[i])));
            }
            // Example: a first section with x 0, 500 and 1200 moves the offset to 1200, so a
            // second section's x values 0 and 300 become 1200 and 1500 before xMap. The offset
            // grows by the section's last x, not its largest.
            offset += last;
        }
        return entries;
    }

    /** As computeValues. */
    public static TrackSpeedCalculator.ChartData smooth(Track track, List<MapOverlayItem> markers, int unit) {
        return computeValues(track, markers, unit);
    }

    /**
     * Elevation of every factor-th point (and the last).
     */
    public static TrackSpeedCalculator.ChartData computeAltitudeStats(RouteSection<? extends PointModel> section, int unit, int factor) {
        List<TrackPoint> points = points(section);
        List<float[]> out = new ArrayList<>();
        double along = 0;
        long start = points.isEmpty() ? 0 : points.get(0).time;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint p = points.get(i);
            // Distance is added at every point, including skipped ones, so x stays the true
            // distance along the section.
            if (i > 0) along += dist(points.get(i - 1), p);
            // A factor below 1 counts as 1. With factor 3 and 8 points, indices 0, 3 and 6 are
            // kept, plus the last one, 7.
            if (i % Math.max(1, factor) == 0 || i == points.size() - 1) {
                out.add(new float[]{x(unit, along, p.time - start), p.altitude});
            }
        }
        return toData(out);
    }

    /**
     * A sensor's value (0 heart rate, 1 cadence, 2 temperature, 3 speed, 4 power, 5 other) at
     * every factor-th point that has it.
     */
    public static TrackSpeedCalculator.ChartData computeSpeedStats(int sensor, RouteSection<? extends PointModel> section, int unit, int factor) {
        List<TrackPoint> points = points(section);
        List<float[]> out = new ArrayList<>();
        double along = 0;
        long start = points.isEmpty() ? 0 : points.get(0).time;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint p = points.get(i);
            if (i > 0) along += dist(points.get(i - 1), p);
            // Uses the same stride as computeAltitudeStats but does not force the last point.
            // Points without sensor data are skipped and leave a gap.
            if (i % Math.max(1, factor) != 0 || !(p instanceof SensorTrackPoint)) continue;
            SensorTrackPoint sp = (SensorTrackPoint) p;
            if (!sp.hasSensors()) continue;
            float[] values = sp.getSensorValues();
            // A missing array, an index past its end, and zero or negative readings are all left
            // out.
            if (values == null || sensor >= values.length || values[sensor] <= 0) continue;
            out.add(new float[]{x(unit, along, p.time - start), values[sensor]});
        }
        return toData(out);
    }

    /**
     * Speed in km/h between points, averaged over at least 50 m or 10 s.
     */
    public static TrackSpeedCalculator.ChartData computeHeartRateStats(RouteSection<? extends PointModel> section, int unit) {
        List<TrackPoint> points = points(section);
        List<float[]> out = new ArrayList<>();
        double along = 0, windowDist = 0;
        long start = points.isEmpty() ? 0 : points.get(0).time;
        int from = 0;
        for (int i = 1; i < points.size(); i++) {
            double d = dist(points.get(i - 1), points.get(i));
            along += d;
            windowDist += d;
            long dt = points.get(i).time - points.get(from).time;
            // Points with no time (0 or less) are passed over without closing the window, but
            // their distance stays in windowDist.
            if (points.get(i).time <= 0 || points.get(from).time <= 0) continue;
            if (windowDist >= 50 || dt >= 10000) {
                // Metres over milliseconds, times 3600, gives km/h: 60 m in 12000 ms is 60 * 3600
                // / 12000 = 18 km/h. When dt is zero, the window still closes but no value is
                // added.
                if (dt > 0) out.add(new float[]{x(unit, along, points.get(i).time - start), (float) (windowDist * 3600.0 / dt)});
                from = i;
                windowDist = 0;
            }
        }
        return toData(out);
    }

    /**
     * Slope (rise over run) over stretches of at least 30 m.
     */
    public static TrackSpeedCalculator.ChartData computeSlopeStats(RouteSection<? extends PointModel> section, int unit) {
        List<TrackPoint> points = points(section);
        List<float[]> out = new ArrayList<>();
        double along = 0, run = 0;
        long start = points.isEmpty() ? 0 : points.get(0).time;
        int from = 0;
        for (int i = 1; i < points.size(); i++) {
            double d = dist(points.get(i - 1), points.get(i));
            along += d;
            run += d;
            // run is the distance along the track since point from, not the straight line between
            // the two points.
            if (run >= 30) {
                float rise = points.get(i).altitude - points.get(from).altitude;
                // The slope is a ratio, not a percent: a 1.5 m rise over 30 m gives 0.05.
                out.add(new float[]{x(unit, along, points.get(i).time - start), (float) (rise / run)});
                from = i;
                run = 0;
            }
        }
        return toData(out);
    }

    /**
     * For each marker, the x of the nearest track point and that point's elevation; (0, 0) for a
     * marker more than 100 m from the track.
     */
    public static TrackSpeedCalculator.ChartData computeValues(Track track, List<MapOverlayItem> markers, int unit) {
        List<TrackPoint> all = new ArrayList<>();
        for (PolylineShape segment : track.getSegments()) all.addAll(points(segment));
        float[] along = new float[all.size()];
        // Distance is accumulated from the first point of the first segment across all segments,
        // so each index maps straight to its x. The gap between one segment's last point and the
        // next segment's first point also counts.
        for (int i = 1; i < all.size(); i++) along[i] = (float) (along[i - 1] + dist(all.get(i - 1), all.get(i)));
        long start = all.isEmpty() ? 0 : all.get(0).time;
        TrackSpeedCalculator.ChartData data = new TrackSpeedCalculator.ChartData();
        data.xValues = new float[markers.size()];
        data.yValues = new float[markers.size()];
        for (int m = 0; m < markers.size(); m++) {
            MapOverlayItem marker = markers.get(m);
            int best = -1;
            // Starting at 100 m makes this a cutoff: only points closer than 100 m can be chosen,
            // and on a tie the earlier point is kept.
            double bestDist = 100;
            for (int i = 0; i < all.size(); i++) {
                double d = GeoUtils.distance(marker.latitude, marker.longitude, all.get(i).lat, all.get(i).lon);
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            // A skipped marker keeps the arrays' default 0 for x and y and leaves minY and maxY
            // untouched.
            if (best < 0) continue;
            TrackPoint p = all.get(best);
            data.xValues[m] = x(unit, along[best], p.time - start);
            data.yValues[m] = p.altitude;
            data.maxY = Math.max(data.maxY, p.altitude);
            data.minY = Math.min(data.minY, p.altitude);
        }
        return data;
    }

    private static float x(int unit, double distance, long time) {
        // In time mode, points earlier than the start time give a negative difference, which is
        // clamped to 0.
        return unit == 0 ? (float) distance : (float) Math.max(0, time);
    }

    private static double dist(TrackPoint a, TrackPoint b) {
        return GeoUtils.distance(a.lat, a.lon, b.lat, b.lon);
    }

    private static List<TrackPoint> points(RouteSection<? extends PointModel> section) {
        PolylineShape segment = (PolylineShape) section;
        // The section must be a PolylineShape, or the cast throws. The points are copied before
        // unlockRead, which runs in finally even if the copy throws; callers work only on the
        // copy.
        try {
            return new ArrayList<>((List<TrackPoint>) segment.getPoints());
        } finally {
            segment.unlockRead();
        }
    }

    private static TrackSpeedCalculator.ChartData toData(List<float[]> values) {
        TrackSpeedCalculator.ChartData data = new TrackSpeedCalculator.ChartData();
        data.xValues = new float[values.size()];
        data.yValues = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            data.xValues[i] = values.get(i)[0];
            data.yValues[i] = values.get(i)[1];
            data.maxY = Math.max(data.maxY, data.yValues[i]);
            data.minY = Math.min(data.minY, data.yValues[i]);
        }
        return data;
    }
}
