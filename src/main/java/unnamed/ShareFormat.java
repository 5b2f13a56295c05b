package unnamed;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.util.Locale;

/**
 * A user-defined way to send a position to another app: an intent action, an optional target
 * package and an address template. In the template {lat}, {lon}, {alt}, {zoom} and {heading} stand
 * for the position, altitude (m), map zoom and heading (degrees), and {bbox} for the visible area
 * as west,south,east,north (bounds given as {north, south, west, east}).
 */
public class ShareFormat {
    public int id;
    public final String name;
    public final String packageName;
    public final String uri;
    public final String action;

    public ShareFormat(int id, String name, String packageName, String uri, String action) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.uri = uri;
        this.action = action;
    }

    public Intent createIntent(Location location, double[] bounds, int zoom, float heading, double altitude) {
        String data = uri
                .replace("{lat}", String.format(Locale.US, "%.6f", location.getLatitude()))
                .replace("{lon}", String.format(Locale.US, "%.6f", location.getLongitude()))
                .replace("{alt}", String.format(Locale.US, "%.1f", altitude))
                .replace("{zoom}", String.valueOf(zoom))
                .replace("{heading}", String.format(Locale.US, "%.0f", heading));
        if (bounds != null && bounds.length >= 4) {
            data = data.replace("{bbox}", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", bounds[2], bounds[1], bounds[3], bounds[0]));
        }
        Intent intent = new Intent(action);
        intent.setData(Uri.parse(data));
        if (packageName != null && !packageName.isEmpty()) intent.setPackage(packageName);
        return intent;
    }

    /** Shown in the format list. */
    @Override
    public String toString() {
        return name;
    }
}
