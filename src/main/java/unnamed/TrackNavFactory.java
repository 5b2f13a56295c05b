package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsbeta.R;

/**
 * Builds the {@link NavMenu.NavMenuItem} that holds the track and route
 * sub-items of the navigation drawer.
 *
 * <p>Each refresh reads the track state from {@link TrackLogger} and the
 * route state from {@link RouteTracker} and updates which sub-items are enabled.
 *
 * <p>Sub-items:
 * <ul>
 *   <li>nav_search_route - create a route</li>
 *   <li>nav_search_oruxx / nav_waymarked - external route and track sources
 *       (not added in some builds)</li>
 *   <li>nav_track_del / nav_tweak_track / nav_track_stats - track tools
 *       (enabled only when a track is loaded)</li>
 *   <li>nav_crear_trackx - create a track by hand</li>
 *   <li>nav_route_del / nav_route_stats / nav_route_map - route tools
 *       (enabled only when a route is loaded)</li>
 *   <li>nav_tweak_routes - tweak routes (always enabled)</li>
 *   <li>areas - areas (enabled when a route or track is loaded)</li>
 *   <li>button_routeMeasure - route measure (enabled when a route is loaded)</li>
 *   <li>nav_restore_bk - restore from backup</li>
 * </ul>
 */
public abstract class TrackNavFactory {

    /**
     * Creates the tracks/routes menu item for {@code activity}.
     *
     * <p>The sub-items are created on the first refresh; later refreshes
     * only update which of them are enabled.
     *
     * @param activity the hosting {@link ActivityMap2}
     * @return a configured menu item for the tracks/routes entry
     */
    public static NavMenu.NavMenuItem buildTrackMenu(final ActivityMap2 activity) {
        // The sub-item fields below are cached so refresh can set their enabled flags without
        // searching subItems.
        return new NavMenu.NavMenuItem(
                R.id.nav_traks,
                R.id.nav_traks,
                R.id.nav_conf_tracks,
                R.drawable.botones_list,
                R.drawable.botones_configuracion,
                R.string.pref_tracks,
                true,
                null) {

            // Cached references to sub-buttons whose enabled state changes
            // with track/route state - updated on every refresh.
            public NavMenu.NavSubItem routeMapButton;
            public NavMenu.NavSubItem trackDelButton;
            public NavMenu.NavSubItem trackTweakButton;
            public NavMenu.NavSubItem routeDelButton;
            public NavMenu.NavSubItem trackStatsButton;
            public NavMenu.NavSubItem routeStatsButton;
            public NavMenu.NavSubItem routeTweakButton;
            public NavMenu.NavSubItem measureButton;
            public NavMenu.NavSubItem areasButton;

            /**
             * Populates the sub-item list on first use.
             * Called once - later refreshes only update button availability.
             */
            private void addMenuItems() {
                largeData = true;

                // -- Route creation --
                subItems.add(new NavMenu.NavSubItem(R.id.nav_search_route, R.drawable.botones_search_route, R.string.qa_rut_create2, R.string.qa_rut_create_sum));
                // The external route sources are added only when neither build flag is set.
                if (!BuildFlags.restrictedBuild && !BuildFlags.liteBuild) {
                    // -- External sources --
                    subItems.add(new NavMenu.NavSubItem(R.id.nav_search_oruxx, R.drawable.sicami_64, R.string.from_sicami,    R.string.textos_botones48));
                    subItems.add(new NavMenu.NavSubItem(R.id.nav_waymarked,    R.drawable.botones_search_wmt, R.string.qa_waymarked, R.string.qa_waymarked_sum, true));

                }

                // -- Active track tools --
                trackDelButton = new NavMenu.NavSubItem(R.id.nav_track_del,    R.drawable.botones_borrar_tk,  R.string.clean_track,       R.string.clean_track2_sum);
                subItems.add(trackDelButton);

                trackTweakButton = new NavMenu.NavSubItem(R.id.nav_tweak_track, R.drawable.botones_track_tweak, R.string.tweak_track,       R.string.qa_tweak_track_sum);
                subItems.add(trackTweakButton);

                trackStatsButton = new NavMenu.NavSubItem(R.id.nav_track_stats, R.drawable.botones_stats_tk,   R.string.track_stats2,      R.string.track_stats_sum);
                subItems.add(trackStatsButton);

                subItems.add(new NavMenu.NavSubItem(R.id.nav_crear_trackx, R.drawable.botones_crear_track, R.string.qa_trk_create_hand, R.string.qa_trk_create_hand_sum, true));

                // -- Active route tools --
                routeDelButton = new NavMenu.NavSubItem(R.id.nav_route_del,    R.drawable.botones_borrar_rt, R.string.clean_routes,       R.string.clean_track_sum);
                subItems.add(routeDelButton);

                routeTweakButton = new NavMenu.NavSubItem(R.id.nav_tweak_routes,  R.drawable.botones_tweak_route, R.string.tweak_routes,      R.string.qa_routes_tweak_sum);
                subItems.add(routeTweakButton);

                routeStatsButton = new NavMenu.NavSubItem(R.id.nav_route_stats,   R.drawable.botones_stats_rut,  R.string.route_stats2,      R.string.route_stats_sum);
                subItems.add(routeStatsButton);

                routeMapButton = new NavMenu.NavSubItem(R.id.nav_route_map,     R.drawable.botones_mapas_popup, R.string.down_map_route,   R.string.down_map_route_sum,    true);
                subItems.add(routeMapButton);

                areasButton = new NavMenu.NavSubItem(R.id.areas, R.drawable.botones_area,R.string.qa_tol_areas2, R.string.qa_tol_areas3_sum);
                subItems.add(areasButton);

                measureButton = new NavMenu.NavSubItem(R.id.button_routeMeasure, R.drawable.botones_measure_track, R.string.route_measure,      R.string.route_measure2_sum);
                subItems.add(measureButton);

                subItems.add(new NavMenu.NavSubItem(R.id.nav_restore_bk, R.drawable.botones_restore_m, R.string.rest_bkup, R.string.rest_bkup_sum, false));
            }

            // subItems being empty is the sign of the first call. addMenuItems must run before the
            // enabled flags below, since it assigns the button fields.
            @Override
            public void refresh() {
                // Build sub-items only once
                if (subItems.isEmpty()) {
                    addMenuItems();
                }

                // getCurrentTrack must not return null here.
                final boolean hasTrack = TrackLogger.getInstance().getCurrentTrack().hasLocation();
                final boolean hasRoute = RouteTracker.getInstance().hasRoute();

                // Deleting a track is also blocked while trackDeleteLocked is set.
                trackDelButton.enabled  = hasTrack && !Aplicacion.instance.config.trackDeleteLocked;
                trackStatsButton.enabled = hasTrack;
                areasButton.enabled = hasRoute || hasTrack;
                measureButton.enabled = hasRoute;
                routeDelButton.enabled   = hasRoute;
                routeStatsButton.enabled = hasRoute;
                // Tweaking routes is offered even with no route loaded.
                routeTweakButton.enabled = true;
                trackTweakButton.enabled = hasTrack;
                // A route map download needs a route, an HttpMapSource that supports download, and
                // a CachedProjection. The instanceof check comes before the cast, so the cast is
                // only reached for an HttpMapSource.
                routeMapButton.enabled =
                        hasRoute &&
                                activity.getMapManager().getCurrentMap() instanceof HttpMapSource &&
                                (((HttpMapSource) activity.getMapManager().getCurrentMap())).supportsDownload() &&
                                activity.getMapManager().getProjection()
                                        instanceof CachedProjection;


            }

            @Override
            public boolean isExpandable() {
                return true;
            }

        };
    }
}
