/*
 * Builds a movement tracker for a track, picking a full or a sampled variant from the app
 * configuration. The three helpers measure a track: averageDistance gives a mean distance per
 * point, maxTimeGap gives the largest mean time step of any polyline, and computeDensityLevel
 * turns those two values into the step given to the sampled variant. createAlgorithm takes a gap
 * and a distance of the same kinds that these helpers return.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public abstract class AlgorithmFactory {

    /**
     * Config trackerAlgorithm picks the tracker: 0 full, 1 sampled with a density step, 2 sampled with step 1;
     * any other value throws.
     */
    public static MovementTracker createAlgorithm(Track track, MovementTracker.Listener listener, long timeGap, double averageDist) {
        int algoMode = Aplicacion.instance.config.trackerAlgorithm;
        MovementTracker tracker;
        if (algoMode == 1) {
            // Only mode 1 uses timeGap and averageDist; modes 0 and 2 ignore them.
            int step = computeDensityLevel(timeGap, averageDist);
            tracker = new SampledAlgorithm(track, listener,step);
        }else if(algoMode ==2)
        {
            tracker = new SampledAlgorithm(track,listener,1);
        }
        else if (algoMode == 0) {
            tracker = new FullAlgorithm(track, listener);

        } else {
            throw new RuntimeException("no valid algo!");
        }
        return tracker;
    }


    /**
     * Tests run from the coarsest threshold down, and either value alone can pick the smaller
     * step. For example, a gap of 3000 with 18 metres gives 3 because 18 passes the 16 test, while
     * 1000 with 5 metres fails every test and gives 7.
     */
    public static int computeDensityLevel(long timeGapMillis, double meanDistanceMeters) {
        boolean slowUpdates = timeGapMillis >= 7000L;
        boolean longDistances = meanDistanceMeters >= 25.0;
        if (slowUpdates || longDistances) {
            return 1;
        } else {
            boolean lessUrgent = timeGapMillis >= 4000L;
            boolean moderateDistances = meanDistanceMeters >= 16.0;
            if (lessUrgent || moderateDistances) {
                return 3;
            } else {
                boolean balanced = timeGapMillis >= 2000L;
                boolean steady = meanDistanceMeters >= 10.0;
                return balanced || steady ? 5 : 7;
            }
        }
    }

    /**
     * An empty track gives 0. A positive length is divided by the point count; otherwise
     * the first 50 segments across all polylines are averaged.
     */
    public static double averageDistance(Track track) {
        int sampleCount = track.size();
        if (sampleCount == 0)
            return 0;
        // This is a per-point mean, not a per-segment mean: a length of 1000 over 11 points gives
        // about 90.9.
        if (track.length > 0) {
            return track.length / sampleCount;
        } else {
            double totalDistance = 0;
            int segmentCount = 0;
            for (PolylineShape polyline : track.getSegments()) {
                try {
                    List points = polyline.getPoints();
                    TrackPoint prev = null;
                    for (int k = 0; k < points.size(); k++) {
                        TrackPoint pt = (TrackPoint) points.get(k);
                        if (prev != null) {
                            totalDistance += GeoUtils.distance(prev.longitude, prev.latitude, pt.longitude, pt.latitude);
                            segmentCount++;
                        }
                        // The cap is checked after counting, so at most 50 segments are summed.
                        // The break only leaves the inner loop, but later polylines add nothing
                        // once 50 is reached.
                        if (segmentCount >= 50) {
                            break;
                        }
                        prev = pt;
                    }
                } finally {
                    // The read lock is released for every visited polyline, also after a break or
                    // an exception.
                    polyline.unlockRead();
                }
            }

            return segmentCount > 0 ? totalDistance / segmentCount : 0;
        }
    }

    public static long maxTimeGap(Track track) {
        long longestGap = 0;
        for (PolylineShape polyline : track.getSegments()) {
            int size = polyline.size();
            if (size > 1) {
                TrackPoint first = polyline.firstPoint();
                TrackPoint last = polyline.lastPoint();
                long totalTime = last.time - first.time;
                // This is the mean step inside one polyline: 10 points spanning 9000 give 1000.
                // Polylines with one point are skipped.
                long timeGap = totalTime / (size - 1);
                if (timeGap > longestGap)
                    longestGap = timeGap;
            }
        }
        // With no usable polyline, or only non-positive spans, the result is Long.MAX_VALUE.
        // computeDensityLevel maps that to step 1.
        return longestGap <= 0 ? Long.MAX_VALUE : longestGap;
    }
}
