package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One TCX Trackpoint as ItemXmlHandler collects it. The setters take the element texts:
 * setTime Time, setLatitude LatitudeDegrees, setLongitude LongitudeDegrees, setSensorState
 * SensorState, setAltitude AltitudeMeters, setDistance DistanceMeters, setHeartRate the
 * HeartRateBpm Value, setCadence Cadence. hasNoPosition() tells a point without a position (not
 * added to the activity).
 */
public class TcxTrackpoint {
    /** ms since the epoch, 0 when unknown. */
    public long time;
    public double lat = Double.NaN;
    public double lon = Double.NaN;
    public float altitude;
    public float distance = -1f;
    public int heartRate = -1;
    public int cadence = -1;
    public String sensorState;

    public TcxTrackpoint() {
    }

    /** True when the point has no position. */
    public boolean hasNoPosition() {
        return Double.isNaN(lat) || Double.isNaN(lon);
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setCadence(int cadence) {
        this.cadence = cadence;
    }

    public void setLongitude(String longitude) {
        lon = parse(longitude);
    }

    public void setLatitude(String latitude) {
        lat = parse(latitude);
    }

    /** ISO 8601 time, with or without fraction, "Z" or an offset; a bad text keeps 0. */
    public void setTime(String isoTime) {
        if (isoTime == null) return;
        String s = isoTime.trim();
        if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+0000";
        else if (s.length() > 6 && s.charAt(s.length() - 3) == ':' && (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-')) {
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        }
        int dot = s.indexOf('.');
        if (dot > 0) {
            int end = dot + 1;
            while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
            String frac = s.substring(dot + 1, end);
            frac = (frac + "000").substring(0, 3);
            s = s.substring(0, dot) + "." + frac + s.substring(end);
        }
        String pattern = dot > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            time = f.parse(s).getTime();
        } catch (ParseException | NullPointerException ignored) {
        }
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setSensorState(String sensorState) {
        this.sensorState = sensorState;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    private static double parse(String text) {
        if (text == null) return Double.NaN;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
