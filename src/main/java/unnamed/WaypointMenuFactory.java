/*
 * Builds the waypoint entry of the navigation drawer as an anonymous NavMenu.NavMenuItem whose
 * sub-items are created inside update() rather than at construction. On each update it refreshes
 * the enabled flags of the route, track, overlay and map-search entries from RouteTracker,
 * TrackLogger, OverlayLayerManager and the activity's map manager, then defers to the base update.
 * Toggle entries get CheckProviders that read the current setting whenever asked, so their checked
 * state follows changes without rebuilding the list.
 */
package unnamed;

import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsbeta.R;

/**
 * Builds the waypoint group of the navigation menu.
 */
public abstract class WaypointMenuFactory {

    /**
     * Creates the waypoint submenu with all its items.
     * Items are populated lazily on first update() call.
     */
    public static NavMenu.NavMenuItem createWaypointMenu(final ActivityMap2 activity) {
        return new NavMenu.NavMenuItem(
                R.id.nav_wpts,
                R.id.nav_wpts,
                R.id.nav_conf_wpts,
                R.drawable.botones_list_wpt,
                R.drawable.botones_configuracion,
                R.string.waypoints, true, null) {

            // These four references are filled by addItems, so they stay null until the first
            // update. mfItem stays null for good unless BuildFlags.full is set.
            public NavMenu.NavSubItem mfItem;
            public NavMenu.NavSubItem overlayItem;
            public NavMenu.NavSubItem trackItem;
            public NavMenu.NavSubItem routeItem;

            @Override
            public boolean isExpandable() {
                // Reports expandable even before any sub-items exist, since they are only added on
                // the first update.
                return true;
            }

            @Override
            public void update() {
                // The list is built once. Later changes to show_osm or the build flags are not
                // picked up while subItems is non-empty.
                if (subItems.isEmpty()) {
                    addItems();
                }
                // Route waypoints are offered only when a route is loaded and its marker
                // collection is non-null. The && skips the second getCurrentRoute call when there
                // is no route.
                routeItem.enabled = RouteTracker.getInstance().getCurrentRoute() != null && RouteTracker.getInstance().getCurrentRoute().getMarkers() != null;
                trackItem.enabled = TrackLogger.getInstance().getTrack().getMarkers() != null;
                // The overlay search is enabled only while at least one overlay is loaded.
                overlayItem.enabled = !OverlayLayerManager.getInstance().overlays.isEmpty();
                // Guarded because the map-search item exists only in full builds.
                if (mfItem != null) {
                    mfItem.enabled = activity.getMapManager().getCurrentMap() != null;
                }
                // Called last so the base class works with the enabled flags just computed.
                super.update();
            }

            private void addItems() {
                hasSubItems = true;
                // Read once, when the items are built, from the preference file named in config.
                boolean showOSM = Prefs.forName(Aplicacion.instance.config.prefsName).getBoolean("show_osm", false);
                subItems.add(new NavMenu.NavSubItem(R.id.nav_new_wpt, R.drawable.botones_add_wpt, R.string.qa_wpt_create));
                subItems.add(new NavMenu.NavSubItem(R.id.nav_new_photo, R.drawable.botones_foto_wpt, R.string.qa_wpt_photo2));
                subItems.add(new NavMenu.NavSubItem(R.id.nav_new_audio, R.drawable.botones_audio_wpt, R.string.qa_wpt_audio2, true));
                // The geocache entry needs a full build that is not restricted.
                if (!BuildFlags.restricted && BuildFlags.full) {
                    subItems.add(new NavMenu.NavSubItem(R.id.nav_caches, R.drawable.botones_geocaches, R.string.menu_geocache, true));
                }
                subItems.add(new NavMenu.NavSubItem(R.id.button_search, R.drawable.botones_search_geoc, R.string.qa_wpt_geo2, R.string.qa_wpt_geo5_sum));
                if (BuildFlags.full) {
                    mfItem = new NavMenu.NavSubItem(R.id.button_search_mf, R.drawable.botones_search_map, R.string.qa_wpt_geo3, R.string.qa_wpt_geo3_sum);
                    subItems.add(mfItem);
                }
                overlayItem = new NavMenu.NavSubItem(R.id.button_search_overlay, R.drawable.botones_search_capas, R.string.qa_wpt_geo4, R.string.qa_wpt_geo4_sum);
                subItems.add(overlayItem);
                // The OSM search entry needs the show_osm preference and Android 8.0 (API 26) or
                // newer.
                if (showOSM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    subItems.add(new NavMenu.NavSubItem(R.id.button_search_osm, R.drawable.botones_osm, R.string.search_osm, R.string.search_osm_sum, true));
                }
                routeItem = new NavMenu.NavSubItem(R.id.nav_wpts_ruta, R.drawable.botones_wpt_rutas, R.string.qa_wpt_rlist2, R.string.qa_wpt_rlist_sum);
                subItems.add(routeItem);
                trackItem = new NavMenu.NavSubItem(R.id.nav_wpts_track, R.drawable.botones_wpt_track, R.string.qa_wpt_list2, R.string.qa_wpt_list_sum, true);
                subItems.add(trackItem);
                NavMenu.NavSubItem item1 = new NavMenu.NavSubItem(R.id.button_cluster, R.drawable.botones_cluster, R.string.pref_wp_clus, R.string.pref_wp_clus_sum);
                // The cluster toggle shows as checked while config.removable is true, read each
                // time isChecked is asked.
                item1.setCheckProvider(new NavMenu.CheckProvider(activity, R.id.button_cluster) {
                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.config.removable;
                    }
                });
                subItems.add(item1);
                NavMenu.NavSubItem item2 = new NavMenu.NavSubItem(R.id.nav_hide_wpt, R.drawable.botones_wpt_rutas_forbidden, R.string.qa_hide_wpt_rt2, R.string.qa_hide_wpt_rt_sum);
                item2.setCheckProvider(new NavMenu.CheckProvider(activity, R.id.nav_hide_wpt) {
                    @Override
                    public boolean isChecked() {
                        return RouteTracker.getInstance().areWaypointsHidden();
                    }
                });
                subItems.add(item2);
                NavMenu.NavSubItem item3 = new NavMenu.NavSubItem(R.id.nav_hide_wpt_tk, R.drawable.botones_wpt_track_forbidden, R.string.qa_hide_wpt_tk, R.string.qa_hide_wpt_tk_sum);
                item3.setCheckProvider(new NavMenu.CheckProvider(activity, R.id.nav_hide_wpt_tk) {
                    @Override
                    public boolean isChecked() {
                        return TrackLogger.getInstance().areWaypointsHidden();
                    }
                });
                subItems.add(item3);
                NavMenu.NavSubItem item4 = new NavMenu.NavSubItem(R.id.nav_hide_wpt_ov, R.drawable.botones_wpt_over_forbidden, R.string.qa_hide_wpt_ov, R.string.qa_hide_wpt_ov_sum);
                item4.setCheckProvider(new NavMenu.CheckProvider(activity, R.id.nav_hide_wpt_ov) {
                    @Override
                    public boolean isChecked() {
                        return OverlayLayerManager.getInstance().areWaypointsHidden();
                    }
                });
                subItems.add(item4);
                NavMenu.NavSubItem item5 = new NavMenu.NavSubItem(R.id.nav_wpts_name, R.drawable.botones_wpt_name, R.string.qa_hide_wpt_names, R.string.qa_hide_wpt_name_sum, true);
                // Inverted: this entry is checked while waypoint names are hidden, that is, when
                // showWaypointNames is false.
                item5.setCheckProvider(new NavMenu.CheckProvider(activity, R.id.nav_wpts_name) {
                    @Override
                    public boolean isChecked() {
                        return !Aplicacion.instance.config.showWaypointNames;
                    }
                });
                subItems.add(item5);
            }
        };
    }
}
