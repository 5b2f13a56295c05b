package unnamed;

import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Photos and their EXIF position: writes a position into a JPEG's GPS tags, and imports a geotagged
 * image as a track holding one waypoint, at the image's position, with the image attached.
 */
public final class ImageTrackReader {

    private ImageTrackReader() {
    }

    /**
     * Writes latitude, longitude and the GPS date and time. With option 1 an image that already
     * has a position keeps it. False when the file cannot be rewritten.
     */
    public static boolean writeLocation(String path, double lat, double lon, long time, int option) {
        try {
            ExifInterface exif = new ExifInterface(path);
            if (option == 1 && exif.getLatLong(new float[2])) return true;
            setPosition(exif, lat, lon, time);
            exif.saveAttributes();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Writes the location's position, altitude and time into the image. */
    public static boolean geotagImage(String path, Location loc) {
        try {
            ExifInterface exif = new ExifInterface(path);
            setPosition(exif, loc.getLatitude(), loc.getLongitude(), loc.getTime());
            if (loc.hasAltitude()) {
                double alt = loc.getAltitude();
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(alt) * 100) + "/100");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, alt < 0 ? "1" : "0");
            }
            exif.saveAttributes();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * A track named after the image with one waypoint at its EXIF position (and altitude when
     * present) holding the image; null when the image has no position.
     */
    public static Track readImage(Uri uri, String path, InputStream is, Track options) {
        try {
            ExifInterface exif = new ExifInterface(is);
            float[] ll = new float[2];
            if (!exif.getLatLong(ll)) return null;
            double alt = exif.getAltitude(0);
            String name = path != null ? new java.io.File(path).getName() : (uri != null ? uri.getLastPathSegment() : "");
            Track track = new Track();
            track.setBaseName(name);
            MapOverlayItem item = new MapOverlayItem(track, 0, 0, ll[1], ll[0], (float) alt, new Date(), 1, name, "");
            String media = uri != null ? uri.toString() : path;
            if (media != null) item.addItem(new MediaItem(MediaItem.MediaType.IMAGEN, media, 0));
            track.addMarker(item, true, true);
            return track;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void setPosition(ExifInterface exif, double lat, double lon, long time) {
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
        if (time > 0) {
            SimpleDateFormat d = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
            SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss", Locale.US);
            d.setTimeZone(TimeZone.getTimeZone("UTC"));
            t.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date(time);
            exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, d.format(date));
            String[] hms = t.format(date).split(":");
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, hms[0] + "/1," + hms[1] + "/1," + hms[2] + "/1");
        }
    }

    /** Degrees as EXIF rationals "d/1,m/1,s/1000". */
    static String dms(double value) {
        double v = Math.abs(value);
        int d = (int) v;
        v = (v - d) * 60;
        int m = (int) v;
        long s = Math.round((v - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }
}
