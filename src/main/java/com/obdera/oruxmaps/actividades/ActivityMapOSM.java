/*
 * Lets the user frame an area on the map and, from the OK menu item, downloads that area from the
 * OpenStreetMap API on the app's main executor, turning each tagged node into a MapInfo point. The
 * menu handler captures the viewport bounds and shows a progress dialog. importArea sends the
 * request, pull-parses the XML and hands the points to TrackRepository.removeTrackList. Back on
 * the UI thread the dialog is dismissed, and the screen closes with RESULT_OK only when at least
 * one point came in.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.StravaPrefs;
import com.obdera.oruxmapsbeta.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiConnection;
import unnamed.ApiModel;
import unnamed.DrawableUtils;
import unnamed.MapInfo;
import unnamed.MapOverlayItem;
import unnamed.MapSource;
import unnamed.TrackRepository;

/**
 * Shows the map so the user frames an area; OK imports the tagged OpenStreetMap nodes of the
 * framed area as waypoints (OSM points) and returns RESULT_OK with an empty intent.
 */
public class ActivityMapOSM extends ActivityAbstractMap {
    /**
     * Base of the API 0.6 endpoints; importArea appends the relative "map?bbox=..." query to it.
     */
    private static final String API_URL = "https://api.openstreetmap.org/api/0.6/";

    @Override
    public int getLayoutId() {
        return R.layout.activity_route_editor;
    }

    @Override
    public MapSource currentMap() {
        return resolveMap(aplicacion.config.resourceName);
    }

    @Override
    public void initMapController() {
        setActionBarNoBack(getString(R.string.osm_node));
    }

    @Override
    public void refreshMap() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only item this screen adds, and onOptionsItemSelected matches on it.
        menu.add(0, 1, 0, R.string.aceptar)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Read on the UI thread before the work is queued, so the import uses the area framed
            // at the moment of the tap; elements 0 and 1 go in as south and north, 2 and 3 as west
            // and east.
            final double[] b = mapController.getViewportBounds();
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            aplicacion.mainExecutor.execute(() -> importArea(b[0], b[2], b[1], b[3]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Runs on a worker thread. */
    private void importArea(double south, double west, double north, double east) {
        int count = 0;
        try {
            // Saved OSM credentials, if any; with none the connection gets null as its third
            // argument.
            StravaPrefs.StravaStats stats = StravaPrefs.load(Aplicacion.instance, "OSM_STATS_PREFERENCES");
            ApiConnection connection = new ApiConnection(API_URL, "TrailMapper", stats != null ? new ApiModel(stats.token).toString() : null);
            // min/max keep the box valid whichever way each pair arrives, in the API's order
            // west,south,east,north, and Locale.US keeps a dot as the decimal mark. Example: west
            // 2.5, east 2.1, south 41.4, north 41.3 gives
            // bbox=2.1000000,41.3000000,2.5000000,41.4000000.
            ApiConnection.Response r = connection.request("GET",
                    String.format(Locale.US, "map?bbox=%.7f,%.7f,%.7f,%.7f", Math.min(west, east), Math.min(south, north), Math.max(west, east), Math.max(south, north)), null);
            // Any other status goes to the catch below, which shows a toast with the code and
            // response body; no points are kept.
            if (r.code != 200) throw new Exception("HTTP " + r.code + " " + r.body);
            ArrayList<MapOverlayItem> points = new ArrayList<>();
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(r.body));
            long id = 0;
            long version = 0;
            double lat = 0, lon = 0;
            // Non-null only between a node's start and end tag, so tag elements that come outside
            // nodes (those of ways and relations) are ignored.
            Map<String, String> tags = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "node".equals(p.getName())) {
                    id = Long.parseLong(p.getAttributeValue(null, "id"));
                    String v = p.getAttributeValue(null, "version");
                    // A node without a version attribute counts as version 1.
                    version = v != null ? Long.parseLong(v) : 1;
                    lat = Double.parseDouble(p.getAttributeValue(null, "lat"));
                    lon = Double.parseDouble(p.getAttributeValue(null, "lon"));
                    tags = new HashMap<>();
                } else if (e == XmlPullParser.START_TAG && tags != null && "tag".equals(p.getName())) {
                    tags.put(p.getAttributeValue(null, "k"), p.getAttributeValue(null, "v"));
                } else if (e == XmlPullParser.END_TAG && "node".equals(p.getName()) && tags != null) {
                    // untagged nodes are only way geometry, not points of interest
                    if (!tags.isEmpty()) {
                        // Falls back to the numeric id as the label, e.g. "123456", for a node
                        // that has tags but no name.
                        String name = tags.containsKey("name") ? tags.get("name") : String.valueOf(id);
                        // the constructor takes longitude before latitude
                        MapInfo point = new MapInfo(null, 0, 0, lon, lat, 0f, new Date(), 1, name, "");
                        // All tags, name included, are copied onto the point, and the OSM id and
                        // version are kept with it.
                        point.addEntriesFromMap(tags);
                        point.setId(id);
                        point.setVersion(version);
                        points.add(point);
                    }
                    // Closes the node so later tag elements are not added to it.
                    tags = null;
                }
            }
            TrackRepository.removeTrackList(points);
            // Stays 0 when anything above throws, including a malformed number in a node's
            // attributes.
            count = points.size();
        } catch (Exception e) {
            Aplicacion.instance.showToastMessage(getString(R.string.err_osm, e.getMessage() != null ? e.getMessage() : ""), 1, 3);
        }
        // With nothing imported, whether from an empty area or an error, only the dialog is
        // dismissed and the user stays on the map to frame another area.
        final boolean imported = count > 0;
        runOnUiThread(() -> {
            dismissProgressDialog();
            if (imported) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
