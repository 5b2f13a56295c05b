package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the web page of a track shared on the track server (its address is the server setting of
 * ServerRequestClient) in the browser.
 */
public final class ServerTrackViewer {
    private ServerTrackViewer() {
    }

    /** mode names the view of the page ("nothing": the plain track page). */
    public static void open(Context context, long serverId, String mode) {
        Uri uri = Uri.parse(ServerRequestClient.serverUrl()).buildUpon()
                .appendQueryParameter("op", "view")
                .appendQueryParameter("id", String.valueOf(serverId))
                .appendQueryParameter("mode", mode)
                .build();
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
