/*
 * Computes the total ascent and descent of a polyline segment by smoothing elevations with a
 * moving average over a circular buffer of track points. The constructor feeds each point to
 * addSample, which keeps a running sum. Once the window fills, addSample adds the change in
 * average to ascent or descent through accumulateElevation, but only after the point halfway round
 * the buffer has moved more than 60 by GeoUtils.distance from the last anchor.
 */
package unnamed;

import java.util.List;

/**
 * Accumulates ascent and descent from a moving average of elevations over a fixed window of track points.
 */
public class RunningElevationTracker implements ElevationCalculator.ElevationTotals {

    public long lastTime = -1;
    public double ascent;
    public double descent;
    public double anchorX, anchorY;
    public final int capacity;
    public final int halfWindow;
    public double lastAverage;
    public double sum;
    public int count;

    public final TrackPoint[] samples;
    public int writeIndex;

    public RunningElevationTracker(PolylineShape polyline, int startInclusive, int endInclusive, int windowSize) {
        this.capacity = windowSize;
        // Offset from writeIndex to the sample used for distance checks; a window of 5 gives 3.
        this.halfWindow = windowSize / 2 + 1;
        this.samples = new TrackPoint[windowSize];

        try {
            List<TrackPoint> gpxWaypoints = polyline.getPoints();

            for (int k = startInclusive; k <= endInclusive; k++) {
                TrackPoint wp = gpxWaypoints.get(k);
                addSample(wp.lat, wp.lon, wp.altitude,wp.time);
            }
        } finally {
            // The read lock is released even if reading a point throws.
            polyline.unlockRead();
        }
    }

    private void addSample(double x, double y, double elev, long time) {
        sum += elev;

        count++;

        // Until the window is full, points fill new slots; after that, the slot at writeIndex is
        // reused and its old elevation is removed from the sum.
        if (count <= capacity) {
            samples[writeIndex] = new TrackPoint(y, x, (float) elev,time);

            if (count < capacity) {
                writeIndex++;
                return;
            }
        } else {
            TrackPoint entering = samples[writeIndex];
            sum -= entering.altitude;
            entering.time = time;
            entering.altitude = (float) elev;
            entering.lat = x;
            entering.lon = y;
        }

        double currentAvg = sum / capacity;

        // On the first full window, anchor at the middle sample and count the average minus the
        // first sample's altitude.
        if (lastTime == -1) {
            int mid = capacity / 2;
            TrackPoint anchor = samples[mid];
            lastTime = anchor.time;
            anchorX = anchor.lat;
            anchorY = anchor.lon;
            lastAverage = currentAvg;

            writeIndex = (writeIndex + 1) % capacity;
            accumulateElevation(currentAvg - samples[0].altitude);
            return;
        }

        // With capacity 5 and writeIndex 4, this reads slot (4 + 3) % 5 = 2.
        TrackPoint halfwayPoint = samples[(writeIndex + halfWindow) % capacity];
        double metersTraveled = GeoUtils.distance(
                halfwayPoint.lat, halfwayPoint.lon, anchorX, anchorY);

        if (metersTraveled > 60) {
            accumulateElevation(currentAvg - lastAverage);

            lastTime = halfwayPoint.time;
            anchorX = halfwayPoint.lat;
            anchorY = halfwayPoint.lon;
            lastAverage = currentAvg;
        }

        writeIndex = (writeIndex + 1) % capacity;
    }

    @Override
    public double getTotalDescent() {
        return descent;
    }

    @Override
    public double getTotalAscent() {
        return ascent;
    }

    public final void accumulateElevation(double delta) {
        if (delta > 0) {
            ascent += delta;
        } else if (delta < 0) {
            descent += -delta;
        }
    }


}
