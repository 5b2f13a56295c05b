package unnamed;

import android.net.Uri;

/**
 * Builds the request of the OsmAnd protocol that Traccar servers take: the server address with the
 * position as query parameters (id, timestamp in seconds, lat, lon, speed in knots, bearing,
 * altitude, accuracy, batt, charge, mock) and an optional alarm.
 */
public final class RequestFormatter {
    public static final RequestFormatter INSTANCE = new RequestFormatter();

    private RequestFormatter() {
    }

    public String formatRequest(String url, Position position, String alarm) {
        Uri serverUrl = Uri.parse(url);
        Uri.Builder builder = serverUrl.buildUpon()
                .appendQueryParameter("id", position.getDeviceId())
                .appendQueryParameter("timestamp", String.valueOf(position.getTime().getTime() / 1000))
                .appendQueryParameter("lat", String.valueOf(position.getLatitude()))
                .appendQueryParameter("lon", String.valueOf(position.getLongitude()))
                .appendQueryParameter("speed", String.valueOf(position.getSpeed()))
                .appendQueryParameter("bearing", String.valueOf(position.getCourse()))
                .appendQueryParameter("altitude", String.valueOf(position.getAltitude()))
                .appendQueryParameter("accuracy", String.valueOf(position.getAccuracy()))
                .appendQueryParameter("batt", String.valueOf(position.getBattery()));
        if (position.isCharging()) builder.appendQueryParameter("charge", "true");
        if (position.isMock()) builder.appendQueryParameter("mock", "true");
        if (alarm != null) builder.appendQueryParameter("alarm", alarm);
        return builder.build().toString();
    }
}
