/*
 * Builds track statistics from location samples passed to onLocation: distance, duration, speeds,
 * stopped time, altitude extremes and heading, written into both the current PolylineShape and the
 * Track. updateMovingState decides whether the device is moving, using the reported speed or
 * distance over elapsed time. A stop longer than pauseTimeout makes onLocation report onPaused and
 * reset, so the next sample starts a new run. setThresholds supplies minStep, pauseTimeout and the
 * limits that fire onThreshold. Subclasses receive each sample that gets past the early returns
 * through onUpdate.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class MovementTracker {

    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public final Track track;
    public final Listener listener;

    /**
     * A value of -1 means there is no previous sample, so onLocation treats the next call as the
     * first of a run.
     */
    public long lastTimestamp = -1;

    public double minDistance;
    public double maxDrift;
    public double minStep;
    public long pauseTimeout;

    public boolean moving = true;
    /**
     * A value of -1 makes updateMovingState start over at the next sample.
     */
    public long lastSampleTime = -1;
    public double prevLon;
    public double prevLat;
    public double distanceSum = 0;
    public long timeSum = 0;
    public long slowSince;
    public long lastMoveTime;
    /**
     * Paused time collected by updateMovingState; onLocation moves it into the poly and the track,
     * then sets it back to zero.
     */
    public long pauseMillis;
    public boolean paused;
    public boolean lastWasMax;
    public float heading;
    public double lastLon;
    public double lastLat;
    public final MovingAverage averager = new MovingAverage();
    public int status;
    public double segmentDistance;

    public MovementTracker(Track track, Listener listener) {
        this.track = track;
        this.listener = listener;
    }

    public void accumulateElevation(PolylineShape poly) {
        if (poly.size() > 0) {
            // The altitude range is added to ascent after a maximum or to descent after a minimum,
            // counting only the amount beyond what ascent or descent already hold. E.g. range 50
            // with ascent 30 adds 20, and ascent becomes 50.
            double area = poly.maxAltitude - poly.minAltitude;
            if (lastWasMax) {
                if (poly.ascent < area) {
                    track.ascent += area - poly.ascent;
                    poly.ascent = area;
                }
            } else if (poly.descent < area) {
                track.descent += area - poly.descent;
                poly.descent = area;
            }
        }
    }

    /**
     * Each new extreme replaces the stored point. If one altitude beats both bounds, the minimum
     * branch runs last and leaves lastWasMax false.
     */
    public void updateAltitudeBounds(PolylineShape poly, double lon, double lat, double altitude) {
        if (altitude > poly.maxAltitude) {
            poly.setMaxPoint(lon, lat, altitude);
            lastWasMax = true;
        }
        if (altitude < poly.minAltitude) {
            poly.setMinPoint(lon, lat, altitude);
            lastWasMax = false;
        }
        if (altitude > track.maxAltitude) {
            track.setMaxAltitude(lon, lat, altitude);
        }
        if (altitude < track.minAltitude) {
            track.setMinAltitude(lon, lat, altitude);
        }
    }

    public void updateMovingState(PolylineShape poly, double lon, double lat, long tick, boolean hasSpeed, double speed) {
        // The first sample, or a reported speed of at least 1.0, counts as moving at once and
        // resets the reference point. slowSince and pauseMillis are reset only on the first
        // sample.
        if (lastSampleTime == -1 || (hasSpeed && speed >= 1.0)) {
            moving = true;
            prevLat = lat;
            prevLon = lon;
            if (lastSampleTime == -1) {
                slowSince = tick;
                pauseMillis = 0;
            }
            lastMoveTime = tick;
            lastSampleTime = tick;
            return;
        }
        double distance = GeoUtils.distance(lat, lon, prevLat, prevLon);
        long dt = tick - lastSampleTime;
        // Otherwise the state is judged again only when the fix is more than 10.0 from the
        // reference point or more than 10 000 ticks later; smaller changes leave all state
        // untouched.
        if (distance > 10.0 || dt > 10_000) {
            // A poly average above 3.0 doubles the threshold: with minMovingSpeed 0.5 and an
            // average of 4.0, the threshold is 1.0. The current speed is distance per 1000 ticks,
            // and a zero gap uses 0.15.
            double minSpeed = poly.duration > 0 ? poly.length * 1000.0 / poly.duration : 0;
            double threshold;
            double currentSpeed = dt > 0 ? distance * 1000.0 / dt : 0.15f;
            threshold = minSpeed > 3.0 ? Aplicacion.instance.config.minMovingSpeed * 2.0 : Aplicacion.instance.config.minMovingSpeed;
            if (currentSpeed < threshold) {
                moving = false;
                slowSince = tick;
                // The whole gap since the last judged sample is counted as paused time.
                pauseMillis += tick - lastSampleTime;
            } else {
                moving = true;
                lastMoveTime = tick;
            }
            lastSampleTime = tick;
            prevLon = lon;
            prevLat = lat;
        }
    }

    public double getSegmentDistance() {
        return segmentDistance;
    }

    public int getStatus() {
        return status;
    }

    public float getHeading() {
        return heading;
    }

    public double getAverage() {
        return averager.value();
    }

    public void reset() {
        lastSampleTime = -1;
        lastTimestamp = -1;
    }

    public void onLocation(PolylineShape poly, double lon, double lat, double altitude, long time,
                           boolean hasSpeed, double speed) {
        double deltaDistance;
        boolean thresholdCrossed = false;
        if (lastTimestamp >= 0) {
            updateMovingState(poly, lon, lat, time, hasSpeed, speed);
            // Stopped for longer than pauseTimeout since the last move: report onPaused, mark the
            // tracker paused and reset, so the next call starts a new run.
            if (!moving && time - lastMoveTime > pauseTimeout) {
                listener.onPaused();
                paused = true;
                reset();
                return;
            }
            deltaDistance = GeoUtils.distance(lat, lon, lastLat, lastLon);
            // Steps shorter than minStep are dropped without moving lastLat and lastLon, so small
            // jitter adds up until it exceeds minStep.
            if (deltaDistance < minStep) {
                return;
            }
            // A minDistance or maxDrift of zero turns off that check.
            if (minDistance > 0 && poly.length > minDistance) {
                thresholdCrossed = true;
            }
            if (maxDrift > 0.0 && (poly.ascent > maxDrift || poly.descent < -maxDrift)) {
                thresholdCrossed = true;
            }
        } else {
            // First sample of a run: while paused, a reported speed under 0.25 keeps waiting.
            // Otherwise the point becomes the reference with zero distance.
            if (paused && hasSpeed && speed < 0.25) {
                return;
            }
            paused = false;
            lastLon = lon;
            lastLat = lat;
            lastTimestamp = time;
            distanceSum = 0;
            timeSum = 0;
            deltaDistance = 0;
        }

        listener.onPoint(lon, lat, (float) altitude, time);
        // dt is zero for the first sample of a run, because lastTimestamp was just set to time.
        long dt = time - lastTimestamp;
        distanceSum += deltaDistance;
        timeSum += dt;
        // Window speed over at least 10 000 time units, once the poly has lasted over 20 000. For
        // example, 150 distance over 12 000 gives 12.5, which may raise the track's max speed and
        // the poly's area bound.
        if (timeSum >= 10000 && poly.duration > 20_000) {
            double instantSpeed = distanceSum * 1000.0 / timeSum;
            if (instantSpeed > track.maxSpeed) {
                track.setMaxSpeed(lon, lat, instantSpeed);
            }
            if (instantSpeed > poly.areaMinY) {
                poly.setAreaBounds(lon, lat, instantSpeed);
            }
            distanceSum = 0;
            timeSum = 0;
        }

        // Poly duration is measured from startTime only when startTime is positive.
        if (poly.startTime > 0) {
            poly.duration = time - poly.startTime;
        }

        track.duration += dt;
        poly.length += deltaDistance;
        track.length += deltaDistance;
        if (poly.duration > 0) {
            poly.averageSpeed = poly.length * 1000.0 / poly.duration;
            track.averageSpeed = track.length * 1000.0 / track.duration;
        }
        // Paused time is added once, and each total is capped at its duration.
        if (pauseMillis > 0) {
            poly.maxTime += pauseMillis;
            if (poly.maxTime > poly.duration) {
                poly.maxTime = poly.duration;
            }
            track.stoppedTime += pauseMillis;
            if (track.duration < track.stoppedTime) {
                track.stoppedTime = track.duration;
            }
            pauseMillis = 0;
        }
        // Moving speed divides length by duration minus paused time: 5000 over 1 000 000 with 200
        // 000 paused gives 6.25. track.totalTime gets the same ratio for the whole track.
        if (poly.duration - poly.maxTime > 0) {
            poly.averageMovingSpeed = poly.length * 1000.0 / (poly.duration - poly.maxTime);
            track.totalTime = track.length * 1000.0 / (track.duration - track.stoppedTime);
        }
        onUpdate(poly, lon, lat, altitude, time, dt, deltaDistance);
        // Bearing from the previous accepted point to this one, computed before lastLat and
        // lastLon move on.
        heading = (float) GeoUtils.bearing(lastLat, lastLon, lat, lon);
        if (thresholdCrossed) {
            listener.onThreshold();
        }
        lastLon = lon;
        lastLat = lat;
        lastTimestamp = time;
    }

    public abstract void onUpdate(PolylineShape poly, double lon, double lat, double altitude,
                                  long timestamp, long timeDelta, double distanceDelta);

    public abstract void onReset(PolylineShape poly);

    public void setThresholds(double minDistance, double maxDrift, double minStep, long pauseTimeout) {
        this.maxDrift = maxDrift;
        this.minDistance = minDistance;
        this.minStep = minStep;
        this.pauseTimeout = pauseTimeout;
        // Before any sample, a finite pauseTimeout starts the tracker paused, so a first point
        // that reports speed must reach 0.25.
        if (lastTimestamp < 0 && pauseTimeout < Long.MAX_VALUE) {
            paused = true;
        }
    }

    public interface Listener {
        void onPaused();

        void onThreshold();

        void onPoint(double lon, double lat, double altitude, long timestamp);
    }
}
