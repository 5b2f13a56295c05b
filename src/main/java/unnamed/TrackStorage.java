package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

/**
 * Recomputes the statistics of tracks and their segments from the points, with the same field
 * meanings the live recorder (MovementTracker) and the database use. Segment: length (m),
 * startTime/endTime, duration (ms), maxTime (stopped time, ms), averageSpeed
 * (m/s), maxSpeed (m/s), ascent (m), descent (m), maxAltitude/minAltitude,
 * elapsed (time climbing, ms), descentTime (ms), totalLength (length again, as
 * the segment keeps it), averageMovingSpeed (m/s). Track: length,
 * duration, stoppedTime, averageSpeed,
 * totalTime (average moving speed), maxSpeed, ascent, descent, startTime, endTime, maxAltitude,
 * minAltitude.
 */
public abstract class TrackStorage {

    /** Elevation changes smaller than this (m) are taken as noise. */
    public static final double ELEVATION_THRESHOLD = 3.0;
    /** Below this speed (m/s) the time between two points counts as stopped. */
    public static final double STOPPED_SPEED = 0.3;

    /**
     * Recomputes every segment of the track, then the track totals.
     */
    public static void attach(Track track) {
        for (PolylineShape segment : track.getSegments()) {
            computeSegment(segment);
        }
        normalize(track);
    }

    /**
     * Recomputes the statistics of one segment from its points.
     */
    public static void computeSegment(PolylineShape segment) {
        double length = 0, ascent = 0, descent = 0, maxSpeed = 0;
        long stopped = 0, upTime = 0, downTime = 0;
        double maxAlt = -Double.MAX_VALUE, minAlt = Double.MAX_VALUE;
        long start = 0, end = 0;
        try {
            List points = segment.getPoints();
            TrackPoint prev = null;
            double refAlt = Double.NaN;
            for (Object o : points) {
                TrackPoint p = (TrackPoint) o;
                if (p.altitude > maxAlt) {
                    maxAlt = p.altitude;
                    segment.setMaxPoint(p.lon, p.lat, p.altitude);
                }
                if (p.altitude < minAlt) {
                    minAlt = p.altitude;
                    segment.setMinPoint(p.lon, p.lat, p.altitude);
                }
                if (prev == null) {
                    start = p.time;
                    refAlt = p.altitude;
                } else {
                    double d = GeoUtils.distance(prev.lat, prev.lon, p.lat, p.lon);
                    prev.distance = d;
                    length += d;
                    long dt = p.time > 0 && prev.time > 0 ? p.time - prev.time : 0;
                    if (dt > 0) {
                        double speed = d * 1000.0 / dt;
                        if (speed < STOPPED_SPEED) stopped += dt;
                        else if (speed > maxSpeed) maxSpeed = speed;
                    }
                    double climb = p.altitude - refAlt;
                    if (climb >= ELEVATION_THRESHOLD) {
                        ascent += climb;
                        refAlt = p.altitude;
                    } else if (climb <= -ELEVATION_THRESHOLD) {
                        descent -= climb;
                        refAlt = p.altitude;
                    }
                    if (p.altitude > prev.altitude) {
                        upTime += Math.max(dt, 0);
                    } else if (p.altitude < prev.altitude) {
                        downTime += Math.max(dt, 0);
                    }
                }
                if (p.time > 0) end = p.time;
                prev = p;
            }
        } finally {
            segment.unlockRead();
        }
        segment.length = length;
        segment.startTime = start;
        segment.endTime = end;
        segment.duration = start > 0 && end > start ? end - start : 0;
        segment.maxTime = stopped;
        segment.averageSpeed = segment.duration > 0 ? length * 1000.0 / segment.duration : 0;
        segment.maxSpeed = maxSpeed;
        segment.ascent = ascent;
        segment.descent = descent;
        segment.elapsed = upTime;
        segment.descentTime = downTime;
        segment.totalLength = length;
        segment.averageMovingSpeed = segment.duration - stopped > 0 ? length * 1000.0 / (segment.duration - stopped) : 0;
    }

    /**
     * Sums the segment statistics into the track totals (the segments are not recomputed).
     */
    public static void normalize(Track track) {
        double length = 0, ascent = 0, descent = 0, maxSpeed = 0;
        long duration = 0, stopped = 0, start = 0, end = 0;
        double maxAlt = -Double.MAX_VALUE, minAlt = Double.MAX_VALUE;
        for (PolylineShape segment : track.getSegments()) {
            length += segment.length;
            ascent += segment.ascent;
            descent += segment.descent;
            duration += segment.duration;
            stopped += segment.maxTime;
            if (segment.maxSpeed > maxSpeed) maxSpeed = segment.maxSpeed;
            if (segment.startTime > 0 && (start == 0 || segment.startTime < start)) start = segment.startTime;
            if (segment.endTime > end) end = segment.endTime;
            if (segment.size() > 0) {
                if (segment.maxAltitude > maxAlt) maxAlt = segment.maxAltitude;
                if (segment.minAltitude < minAlt) minAlt = segment.minAltitude;
            }
        }
        track.length = length;
        track.ascent = ascent;
        track.descent = descent;
        track.duration = duration;
        track.stoppedTime = stopped;
        track.maxSpeed = maxSpeed;
        track.startTime = start;
        track.endTime = end;
        track.averageSpeed = duration > 0 ? length * 1000.0 / duration : 0;
        track.totalTime = duration - stopped > 0 ? length * 1000.0 / (duration - stopped) : 0;
        if (maxAlt > -Double.MAX_VALUE) track.maxAltitude = maxAlt;
        if (minAlt < Double.MAX_VALUE) track.minAltitude = minAlt;
    }

    /**
     * After the segment list changed.
     */
    public static void refresh(Track track) {
        attach(track);
    }

    /**
     * Brings the statistics up to date before the track is stored or shown.
     */
    public static void save(Track track) {
        attach(track);
    }

    /**
     * Tells the views showing tracks that this one changed.
     */
    public static void notifyChanged(Track track) {
        if (Aplicacion.instance != null && Aplicacion.instance.progressNotifier != null) {
            Aplicacion.instance.progressNotifier.post(new AppEvent(0));
        }
    }
}
