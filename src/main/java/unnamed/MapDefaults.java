/*
 * Holds two pieces of static setup: a fixed table of MenuButton entries, and a factory method that
 * assembles the Mapnik tile source. Each table entry ties together a view id, a drawable and a
 * string resource from the app's R class, so the table has to be kept in step with those
 * resources. The factory method calls MapFactory.create, marks the result as an online layer, then
 * gives it a User-Agent header and a URL provider through casts to TrackLayer. The two members
 * share no state; the method reads only the application's config, at call time.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.MapStringEntry;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

/**
 * Abstract with only static members, so it cannot be instantiated directly and both members are
 * reached through the class name. The first use of either member runs the static initializer,
 * which builds the whole BUTTONS table. The array reference is final but its elements are not, and
 * every caller shares this one array instance.
 */
public abstract class MapDefaults {
    /**
     * Every entry takes six arguments in the same order: two ints, a view id, a drawable, the
     * constant 0 and a string resource. The first int runs from 0 to 121 with 22 and 59 absent,
     * giving 120 entries, so it matches the array index only up to 21: 23 (nav_tresde_view) sits
     * at index 22, 60 (nav_cycle) at 58, and 121 at 119. The second int repeats, with 1101 on nine
     * entries and 2003 on three, so it cannot pick out one entry. Entries 15 and 76 share
     * textos_botones15.
     */
    public static final MenuButton[] BUTTONS = {new MenuButton(0, 1, R.id.nav_start_gps, R.drawable.botones_gps_on, 0,
            R.string.textos_botones0), new MenuButton(1, 2, R.id.save_button, R.drawable.botones_ajustes_gps, 0, R.string.textos_botones1), new MenuButton(2,
            3, R.id.enable_tracklog_button, R.drawable.botones_tracklogging_rec, 0, R.string.textos_botones2), new MenuButton(3, 100,
            R.id.zoom_mas_button, R.drawable.botones_zoom_in, 0, R.string.textos_botones3), new MenuButton(4, 101, R.id.zoom_eq_button, R.drawable.botones_zoom_reset,
            0, R.string.textos_botones4), new MenuButton(5, 102, R.id.zoom_menos_button, R.drawable.botones_zoon_out, 0, R.string.textos_botones5), new MenuButton(6,
            20, R.id.nav_new_wpt, R.drawable.botones_add_wpt, 0, R.string.textos_botones6), new MenuButton(7, 900, R.id.nav_track_del, R.drawable.botones_borrar_tk, 0,
            R.string.textos_botones7), new MenuButton(8, 23, R.id.nav_wpts_ruta, R.drawable.botones_wpt_rutas, 0, R.string.qa_wpt_rlist_sum), new MenuButton(9, 899,
            R.id.nav_carga_gpx, R.drawable.botones_route_disk, 0, R.string.textos_botones9), new MenuButton(10, 116, R.id.nav_move_map,
            R.drawable.botones_mover_a, 0, R.string.textos_botones10), new MenuButton(11, 896, R.id.button_chart, R.drawable.botones_estadisticas, 0,
            R.string.textos_botones11), new MenuButton(12, 103, R.id.nav_maps, R.drawable.botones_site, 0, R.string.textos_botones12), new MenuButton(13, 104,
            R.id.button_mapas_curr, R.drawable.botones_nuevo_aqui, 0, R.string.textos_botones13), new MenuButton(14, 105, R.id.button_mapcreator,
            R.drawable.botones_nuevo, 0, R.string.textos_botones14), new MenuButton(15, 1101, R.id.button_measurement, R.drawable.botones_medir, 0,
            R.string.textos_botones15), new MenuButton(16, 1102, R.id.button_scroll, R.drawable.botones_mover, 0, R.string.textos_botones16),
            new MenuButton(17, 1101, R.id.nav_crear_trackx, R.drawable.botones_crear_track, 0, R.string.textos_botones17), new MenuButton(18, 2002,
            R.id.button_search, R.drawable.botones_search_geoc, 0, R.string.textos_botones18), new MenuButton(19, 10000, R.id.button_herra,
            R.drawable.botones_configuracion, 0, R.string.textos_botones19), new MenuButton(20, 3000, R.id.button_gpsstatus, R.drawable.botones_gps_status, 0,
            R.string.textos_botones20), new MenuButton(21, 3001, R.id.button_radar, R.drawable.botones_radar, 0, R.string.textos_botones21), new MenuButton(23,
            115, R.id.nav_tresde_view, R.drawable.botones_tresd, 0, R.string.textos_botones23), new MenuButton(24, 605, R.id.nav_map_index,
            R.drawable.botones_mapaindex, 0, R.string.qa_map_index), new MenuButton(25, 901, R.id.nav_rut_next, R.drawable.botones_wpt_next, 0,
            R.string.textos_botones25), new MenuButton(26, 902, R.id.nav_rut_prev, R.drawable.botones_wpt_previous, 0, R.string.textos_botones26),
            new MenuButton(27, 1103, R.id.side_dash, R.drawable.botones_side_dash, 0, R.string.textos_botones27), new MenuButton(28,
            107, R.id.nav_map_mode, R.drawable.botones_modo_mapa, 0, R.string.pref_app_def_map_mode), new MenuButton(29, 108,
            R.id.nav_map_share, R.drawable.botones_compartir, 0, R.string.textos_botones29), new MenuButton(30, 109, R.id.nav_map_redes,
            R.drawable.botones_mail_attachment, 0, R.string.qa_map_redes), new MenuButton(31, 4, R.id.new_segment,
            R.drawable.botones_new_seg, 0, R.string.textos_botones31), new MenuButton(32, 10001, R.id.start_wear,
            R.drawable.botones_clock, 0, R.string.textos_botones32), new MenuButton(33, 21, R.id.nav_new_photo,
            R.drawable.botones_foto_wpt, 0, R.string.textos_botones33), new MenuButton(34, 80, R.id.nav_traks,
            R.drawable.botones_list, 0, R.string.textos_botones34), new MenuButton(35, 1104, R.id.inmersion,
            R.drawable.botones_inmersion, 0, R.string.pref_app_immers), new MenuButton(36, 1101, R.id.areas,
            R.drawable.botones_area, 0, R.string.textos_botones36), new MenuButton(37, 800, R.id.ant,
            R.drawable.botones_ant, 0, R.string.textos_botones37), new MenuButton(38, 801, R.id.nav_hrm,
            R.drawable.botones_pulsometro, 0, R.string.textos_botones38), new MenuButton(39, 802, R.id.nav_csc,
            R.drawable.botones_bicycle, 0, R.string.textos_botones39), new MenuButton(40, 804, R.id.nav_vario,
            R.drawable.botones_vario, 0, R.string.textos_botones40), new MenuButton(41, 805, R.id.nav_ais, R.drawable.botones_ais,
            0, R.string.textos_botones41), new MenuButton(42, 806, R.id.nav_multi, R.drawable.botones_multitracking, 0,
            R.string.textos_botones42), new MenuButton(43, 799, R.id.btgps, R.drawable.botones_gps_ext, 0, R.string.textos_botones43),
            new MenuButton(44, 807, R.id.nav_mmt, R.drawable.botones_mmt, 0, R.string.textos_botones44), new MenuButton(45, 808,
            R.id.nav_okmap, R.drawable.botones_okmap, 0, R.string.textos_botones45), new MenuButton(46, 809, R.id.nav_gpsgate,
            R.drawable.botones_gpsgate, 0, R.string.textos_botones46), new MenuButton(47, 2003, R.id.nav_search_route,
            R.drawable.botones_search_route, 0, R.string.qa_rut_create2), new MenuButton(48, 2004,
            R.id.nav_search_oruxx, R.drawable.sicami_64, 0, R.string.textos_botones48), new MenuButton(49,
            798, R.id.baro_cal, R.drawable.botones_calibrar_barometro, 0, R.string.pref_gps_pstb), new MenuButton(50,
            110, R.id.mapsforge_tema, R.drawable.botones_mapsforge, 0, R.string.textos_botones50), new MenuButton(51,
            111, R.id.mapsforge_estilo, R.drawable.botones_mf_gear, 0, R.string.textos_botones51), new MenuButton(52,
            1101, R.id.button_routeMeasure, R.drawable.botones_measure_track, 0, R.string.textos_botones52), new MenuButton(53,
            900, R.id.nav_route_del, R.drawable.botones_borrar_rt, 0, R.string.textos_botones53), new MenuButton(54,
            81, R.id.nav_wpts, R.drawable.botones_list_wpt, 0, R.string.textos_botones54), new MenuButton(55,
            1106, R.id.nav_twk_night, R.drawable.botones_brillo, 0, R.string.qa_twk_night), new MenuButton(56,
            601, R.id.nav_overlay_load, R.drawable.botones_capa, 0, R.string.textos_botones56), new MenuButton(57,
            602, R.id.nav_overlay_remove, R.drawable.botones_capa_menos, 0, R.string.textos_botones57), new MenuButton(58,
            603, R.id.nav_overlay_tweak, R.drawable.botones_capas_tweak, 0, R.string.textos_botones58), new MenuButton(60,
            803, R.id.nav_cycle, R.drawable.botones_cycle, 0, R.string.textos_botones60), new MenuButton(61,
            606, R.id.nav_add_shadows, R.drawable.botones_add_shadows, 0, R.string.textos_botones61), new MenuButton(62,
            607, R.id.nav_add_grid, R.drawable.botones_grid, 0, R.string.textos_botones62), new MenuButton(63,
            608, R.id.nav_add_grid_utm, R.drawable.botones_grid_utm, 0, R.string.textos_botones63), new MenuButton(64,
            24, R.id.nav_hide_wpt, R.drawable.botones_wpt_rutas_forbidden, 0, R.string.qa_hide_wpt_rt2), new MenuButton(65,
            112, R.id.nav_twk_refresh, R.drawable.botones_refresh, 0, R.string.qa_twk_refresh), new MenuButton(66,
            10004, R.id.go_home, R.drawable.botones_home, 0, R.string.textos_botones66), new MenuButton(67,
            3003, R.id.nav_weather, R.drawable.botones_weather, 0, R.string.weather), new MenuButton(68,
            10005, R.id.nav_voice, R.drawable.botones_micro, 0, R.string.textos_botones68), new MenuButton(69,
            22, R.id.nav_new_audio, R.drawable.botones_audio_wpt, 0, R.string.textos_botones69), new MenuButton(70,
            810, R.id.mockgps, R.drawable.botones_gpsmock_on, 0, R.string.textos_botones70), new MenuButton(71,
            1107, R.id.nav_side_pan, R.drawable.botones_sidebar, 0, R.string.textos_botones71), new MenuButton(72,
            604, R.id.nav_overlay_create, R.drawable.botones_crear_kml, 0, R.string.textos_botones72), new MenuButton(73,
            1108, R.id.nav_lock_display, R.drawable.botones_lock, 0, R.string.textos_botones73), new MenuButton(74,
            106, R.id.nav_twk_map, R.drawable.botones_site_left, 0, R.string.textos_botones74), new MenuButton(75,
            1101, R.id.nav_ver_vistas, R.drawable.botones_vistas, 0, R.string.textos_botones75b), new MenuButton(76,
            1101, R.id.button_routeMeasure2, R.drawable.botones_medir_fg, 0, R.string.textos_botones15), new MenuButton(77,
            117, R.id.button_mover_coord, R.drawable.botones_mover_a2, 0, R.string.textos_botones76), new MenuButton(78,
            897, R.id.button_hide_route, R.drawable.botones_oculta_ruta, 0, R.string.textos_botones77), new MenuButton(79,
            898, R.id.nav_carga_r, R.drawable.botones_rutas_add, 0, R.string.textos_botones78), new MenuButton(80,
            903, R.id.nav_rut_foll, R.drawable.botones_seguir, 0, R.string.textos_botones79), new MenuButton(81,
            904, R.id.nav_rut_nav, R.drawable.botones_navegacion_wpt, 0, R.string.textos_botones80), new MenuButton(82,
            905, R.id.nav_rut_ralarm, R.drawable.botones_alarma, 0, R.string.textos_botones81), new MenuButton(83,
            906, R.id.nav_rut_walarm, R.drawable.botones_walarma, 0, R.string.textos_botones82), new MenuButton(84,
            907, R.id.nav_track_revert, R.drawable.botones_invertir_track, 0, R.string.textos_botones83), new MenuButton(85,
            908, R.id.nav_rut_inv, R.drawable.botones_invertir, 0, R.string.textos_botones84), new MenuButton(86,
            2003, R.id.button_search_mf, R.drawable.botones_search_map, 0, R.string.qa_wpt_geo3_sum), new MenuButton(87,
            26, R.id.button_cluster, R.drawable.botones_cluster, 0, R.string.pref_wp_clus), new MenuButton(88,
            1100, R.id.button_search_wms, R.drawable.botones_mark, 0, R.string.qa_map_wms_i), new MenuButton(89,
            1100, R.id.button_search_wms2, R.drawable.botones_mark2, 0, R.string.qa_map_wms2_i), new MenuButton(90,
            610, R.id.button_hide_overs, R.drawable.botones_oculta_over, 0, R.string.textos_botones85), new MenuButton(91,
            115, R.id.nav_tresde_new, R.drawable.botones_tresdn, 0, R.string.tresde_view23_sum), new MenuButton(92,
            1101, R.id.nav_viewshed, R.drawable.botones_vewshed, 0, R.string.qa_viewshed_sum), new MenuButton(93,
            117, R.id.nav_legend, R.drawable.botones_legend, 0, R.string.qa_legend_sum), new MenuButton(94,
            1101, R.id.nav_adv_ruler, R.drawable.botones_medir_plus, 0, R.string.qa_adv_measure), new MenuButton(95,
            11010, R.id.nav_wunderlinq, R.drawable.wunderlinq, 0, R.string.qa_open_wunderlinq), new MenuButton(96,
            117, R.id.nav_add_mb_layer, R.drawable.botones_capa_mb, 0, R.string.qa_add_mb_layer), new MenuButton(97,
            118, R.id.nav_rm_mb_layer, R.drawable.botones_capa_menos_mb, 0, R.string.qa_rm_mb_layer), new MenuButton(98,
            119, R.id.nav_tw_mb_layer, R.drawable.botones_capas_tweak_mb, 0, R.string.qa_tw_mb_layer), new MenuButton(99,
            606, R.id.nav_contour, R.drawable.botones_relieve, 0, R.string.qa_contour_lines2), new MenuButton(100,
            1101, R.id.nav_ver_perfil, R.drawable.botones_cut, 0, R.string.qa_trk_perfil), new MenuButton(101,
            10006, R.id.tts_on, R.drawable.botones_voice, 0, R.string.pref_tts_enable_sum2), new MenuButton(102,
            2005, R.id.nav_route_map, R.drawable.botones_mapas_popup, 0, R.string.down_map_route_sum), new MenuButton(103,
            909, R.id.nav_rut_competitor, R.drawable.dash_delay, 0, R.string.qa_sync_comp), new MenuButton(104,
            110, R.id.nav_vtm_theme, R.drawable.botones_vtm, 0, R.string.qa_vtm_theme), new MenuButton(105,
            25, R.id.nav_hide_wpt_tk, R.drawable.botones_wpt_track_forbidden, 0, R.string.qa_hide_wpt_tk), new MenuButton(106,
            803, R.id.nav_tempe, R.drawable.botones_tempe, 0, R.string.start_sensor_beacons), new MenuButton(107,
            804, R.id.nav_tpms, R.drawable.botones_tires, 0, R.string.qa_trk_start_tpms), new MenuButton(108,
            805, R.id.nav_baro_temp, R.drawable.botones_baro, 0, R.string.qa_trk_start_baro3), new MenuButton(109,
            909, R.id.nav_tweak_track, R.drawable.botones_track_tweak, 0, R.string.qa_tweak_track_sum), new MenuButton(110,
            910, R.id.nav_tweak_routes, R.drawable.botones_tweak_route, 0, R.string.qa_routes_tweak_sum), new MenuButton(111,
            606, R.id.nav_add_slopes, R.drawable.botones_slopes, 0, R.string.qa_add_slopes_sum), new MenuButton(112,
            606, R.id.nav_add_relief, R.drawable.botones_relief, 0, R.string.qa_add_relief_sum), new MenuButton(113,
            606, R.id.nav_add_aspect, R.drawable.botones_aspect, 0, R.string.qa_add_aspect_sum), new MenuButton(114,
            2003, R.id.button_search_overlay, R.drawable.botones_search_capas, 0, R.string.qa_wpt_geo4_sum), new MenuButton(115,
            1109, R.id.nav_rotation, R.drawable.botones_rotation, 0, R.string.qa_rotate_sum), new MenuButton(116,
            101, R.id.zoom_magic, R.drawable.botones_zoom_magic, 0, R.string.textos_custom_z), new MenuButton(117,
            3001, R.id.radar_cache, R.drawable.botones_dshwpt, 0, R.string.radar_cache), new MenuButton(118,
            2005, R.id.climber_graph, R.drawable.botones_dshchar2, 0, R.string.climber_graph), new MenuButton(119,
            25, R.id.nav_hide_wpt_ov, R.drawable.botones_wpt_over_forbidden, 0, R.string.qa_hide_wpt_ov), new MenuButton(120,
            23, R.id.nav_wpts_track, R.drawable.botones_wpt_track, 0, R.string.qa_wpt_list_sum), new MenuButton(121,
            23, R.id.nav_wpts_name, R.drawable.botones_wpt_name, 0, R.string.qa_wpt_name_sum),};

    /**
     * Creates the default online Mapnik (OpenStreetMap) map source.
     */
    public static MapSource createMapnikSource() {
        // The arguments, in order, are a name, a fixed number, a URL template with {$z}, {$x} and
        // {$y} placeholders, an HTML attribution string, then 0, 19, a string constant, 256 and
        // two flags. The same 19 is passed again to TileUrlFactory.create below, so changing one
        // without the other leaves the two values out of step. The result is held as MapSource,
        // and the TrackLayer setters are reached only through casts.
        MapSource s = MapFactory.create("Mapnik", 237498, "https://tile.openstreetmap.org/{$z}/{$x}/{$y}.png",
                "\u00a9 <a href=\"https://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"https://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>", 0,
                19, "MERCATORESFERICA", 256, true, false);
        // MapFactory.create takes no layer kind argument, so the kind is set on the returned
        // object here, before the header and URL provider are attached.
        s.setLayerKind(MapSource.LayerKind.ONLINE);
        // enabled is a public field written directly, so every source returned from this method
        // starts enabled.
        s.enabled = true;
        // A capacity of 1 fits the single header added next; the list still grows if more headers
        // are added.
        ArrayList<MapStringEntry> extraHeaders = new ArrayList<>(1);
        // The value is read from Aplicacion.instance.config on each call, so the application
        // instance and its config must already be set up; if either is null, this line throws
        // NullPointerException. The next two lines cast the source to TrackLayer, so
        // MapFactory.create must return a TrackLayer here, or a ClassCastException is thrown. The
        // URL provider is built from s.getUrl() with two null arguments and the same 19 used in
        // the create call.
        extraHeaders.add(new MapStringEntry("User-Agent", Aplicacion.instance.config.userAgent));
        ((TrackLayer) s).setHeaders(extraHeaders);
        ((TrackLayer) s).setUrlProvider(TileUrlFactory.create(s.getUrl(), null, null, 19));
        // Each call repeats the whole setup with a fresh header list, so the header carries the
        // user agent configured at the moment of that call.
        return s;
    }
}
