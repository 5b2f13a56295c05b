/*
 * Holds fixed configuration: a table of menu button descriptors, a builder for one online raster
 * tile source, a helper that sets a fixed legend image on a source, and a check that recognizes
 * two specific vector map definition files by name. createIgnRasterMap reads the application's
 * shared configuration to get its User-Agent, so the application object must already exist when it
 * is called. applyLegend and isVectorMapFile depend only on their arguments.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.MapStringEntry;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Declared abstract and holds only static members, so it cannot be instantiated directly and is
 * used through those members.
 */
public abstract class MapConfig
{
  /**
   * Each entry passes, in order, a number, a second integer, a view id, a drawable, a literal 0
   * and a string resource. The first numbers rise but skip values: 22 is absent, and 79 is
   * followed by 92. So an entry's array position equals its first number only up to 21. From 23
   * onward the position is smaller, for example 23 at index 22 and 92 at index 79, so a lookup by
   * number must compare the first argument instead of indexing. The second integer is 1 for
   * entries 0 to 64 and varies after that, with repeats such as 25 for three entries. Entries 15
   * and 65 share the same text resource.
   */
  public static final MenuButton[] menuButtons = { new MenuButton(0, 1, R.id.nav_start_gps, R.drawable.botones_gps_on, 0, R.string.textos_botones0), new MenuButton(1, 1, R.id.save_button, R.drawable.botones_ajustes_gps, 0, R.string.textos_botones1), new MenuButton(2, 1, R.id.enable_tracklog_button, R.drawable.botones_tracklogging_rec, 0, R.string.textos_botones2), new MenuButton(3, 1, R.id.zoom_mas_button, R.drawable.botones_zoom_in, 0, R.string.textos_botones3), new MenuButton(4, 1, R.id.zoom_eq_button, R.drawable.botones_zoom_reset, 0, R.string.textos_botones4), new MenuButton(5, 1, R.id.zoom_menos_button, R.drawable.botones_zoon_out, 0, R.string.textos_botones5), new MenuButton(6, 1, R.id.nav_new_wpt, R.drawable.botones_add_wpt, 0, R.string.textos_botones6), new MenuButton(7, 1, R.id.nav_track_del, R.drawable.botones_borrar_tk, 0, R.string.textos_botones7), new MenuButton(8, 1, R.id.waypoint_view_button, R.drawable.botones_wpt_rutas, 0, R.string.textos_botones8), new MenuButton(9, 1, R.id.nav_carga_gpx, R.drawable.botones_route_disk, 0, R.string.textos_botones9), new MenuButton(10, 1, R.id.nav_move_map, R.drawable.botones_mover_a, 0, R.string.textos_botones10), new MenuButton(11, 1, R.id.button_chart, R.drawable.botones_estadisticas, 0, R.string.textos_botones11), new MenuButton(12, 1, R.id.nav_maps, R.drawable.botones_site, 0, R.string.textos_botones12), new MenuButton(13, 1, R.id.button_mapas_curr, R.drawable.botones_nuevo_aqui, 0, R.string.textos_botones13), new MenuButton(14, 1, R.id.button_mapcreator, R.drawable.botones_nuevo, 0, R.string.textos_botones14), new MenuButton(15, 1, R.id.button_measurement, R.drawable.botones_medir, 0, R.string.textos_botones15), new MenuButton(16, 1, R.id.button_scroll, R.drawable.botones_mover, 0, R.string.textos_botones16), new MenuButton(17, 1, R.id.nav_crear_trackx, R.drawable.botones_crear_track, 0, R.string.textos_botones17), new MenuButton(18, 1, R.id.button_search, R.drawable.botones_search_geoc, 0, R.string.textos_botones18), new MenuButton(19, 1, R.id.button_herra, R.drawable.botones_configuracion, 0, R.string.textos_botones19), new MenuButton(20, 1, R.id.button_gpsstatus, R.drawable.botones_gps_status, 0, R.string.textos_botones20), new MenuButton(21, 1, R.id.button_radar, R.drawable.botones_radar, 0, R.string.textos_botones21), new MenuButton(23, 1, R.id.nav_tresde_view, R.drawable.botones_tresd, 0, R.string.textos_botones23), new MenuButton(24, 1, R.id.nav_map_index, R.drawable.botones_mapaindex, 0, R.string.qa_map_index), new MenuButton(25, 1, R.id.nav_rut_next, R.drawable.botones_wpt_next, 0, R.string.textos_botones25), new MenuButton(26, 1, R.id.nav_rut_prev, R.drawable.botones_wpt_previous, 0, R.string.textos_botones26), new MenuButton(27, 1, R.id.side_dash, R.drawable.botones_side_dash, 0, R.string.textos_botones27), new MenuButton(28, 1, R.id.nav_map_mode, R.drawable.botones_modo_mapa, 0, R.string.pref_app_def_map_mode), new MenuButton(29, 1, R.id.nav_map_share, R.drawable.botones_compartir, 0, R.string.textos_botones29), new MenuButton(30, 1, R.id.nav_map_redes, R.drawable.botones_mail_attachment, 0, R.string.qa_map_redes), new MenuButton(31, 1, R.id.new_segment, R.drawable.botones_new_seg, 0, R.string.textos_botones31), new MenuButton(32, 1, R.id.nav_new_photo, R.drawable.botones_foto_wpt, 0, R.string.textos_botones33), new MenuButton(33, 1, R.id.nav_traks, R.drawable.botones_list, 0, R.string.textos_botones34), new MenuButton(34, 1, R.id.inmersion, R.drawable.botones_inmersion, 0, R.string.pref_app_immers), new MenuButton(35, 1, R.id.areas, R.drawable.botones_area, 0, R.string.textos_botones36), new MenuButton(36, 1, R.id.ant, R.drawable.botones_ant, 0, R.string.textos_botones37), new MenuButton(37, 1, R.id.nav_hrm, R.drawable.botones_pulsometro, 0, R.string.textos_botones38), new MenuButton(38, 1, R.id.nav_csc, R.drawable.botones_bicycle, 0, R.string.textos_botones39), new MenuButton(39, 1, R.id.btgps, R.drawable.botones_gps_ext, 0, R.string.textos_botones43), new MenuButton(40, 1, R.id.nav_search_route, R.drawable.botones_search_route, 0, R.string.qa_rut_create2), new MenuButton(41, 1, R.id.nav_search_oruxx, R.drawable.sicami_64, 0, R.string.textos_botones48), new MenuButton(42, 1, R.id.baro_cal, R.drawable.botones_calibrar_barometro, 0, R.string.pref_gps_pstb), new MenuButton(43, 1, R.id.mapsforge_tema, R.drawable.botones_mapsforge, 0, R.string.textos_botones50), new MenuButton(44, 1, R.id.mapsforge_estilo, R.drawable.botones_mf_gear, 0, R.string.textos_botones51), new MenuButton(45, 1, R.id.button_routeMeasure, R.drawable.botones_measure_track, 0, R.string.textos_botones52), new MenuButton(46, 1, R.id.nav_route_del, R.drawable.botones_borrar_rt, 0, R.string.textos_botones53), new MenuButton(47, 1, R.id.nav_wpts, R.drawable.botones_list_wpt, 0, R.string.textos_botones54), new MenuButton(48, 1, R.id.nav_twk_night, R.drawable.botones_brillo, 0, R.string.qa_twk_night), new MenuButton(49, 1, R.id.nav_overlay_load, R.drawable.botones_capa, 0, R.string.textos_botones56), new MenuButton(50, 1, R.id.nav_overlay_remove, R.drawable.botones_capa_menos, 0, R.string.textos_botones57), new MenuButton(51, 1, R.id.nav_overlay_tweak, R.drawable.botones_capas_tweak, 0, R.string.textos_botones58), new MenuButton(52, 1, R.id.nav_add_shadows, R.drawable.botones_add_shadows, 0, R.string.textos_botones61), new MenuButton(53, 1, R.id.nav_add_grid, R.drawable.botones_grid, 0, R.string.textos_botones62), new MenuButton(54, 1, R.id.nav_add_grid_utm, R.drawable.botones_grid_utm, 0, R.string.textos_botones63), new MenuButton(55, 1, R.id.nav_hide_wpt, R.drawable.botones_wpt_rutas_forbidden, 0, R.string.qa_hide_wpt_rt2), new MenuButton(56, 1, R.id.nav_twk_refresh, R.drawable.botones_refresh, 0, R.string.qa_twk_refresh), new MenuButton(57, 1, R.id.go_home, R.drawable.botones_home, 0, R.string.textos_botones66), new MenuButton(58, 1, R.id.nav_voice, R.drawable.botones_micro, 0, R.string.textos_botones68), new MenuButton(59, 1, R.id.nav_new_audio, R.drawable.botones_audio_wpt, 0, R.string.textos_botones69), new MenuButton(60, 1, R.id.nav_side_pan, R.drawable.botones_sidebar, 0, R.string.textos_botones71), new MenuButton(61, 1, R.id.nav_overlay_create, R.drawable.botones_crear_kml, 0, R.string.textos_botones72), new MenuButton(62, 1, R.id.nav_lock_display, R.drawable.botones_lock, 0, R.string.textos_botones73), new MenuButton(63, 1, R.id.nav_twk_map, R.drawable.botones_twk_map, 0, R.string.textos_botones74), new MenuButton(64, 1, R.id.nav_ver_vistas, R.drawable.botones_vistas, 0, R.string.textos_botones75b), new MenuButton(65, 1101, R.id.button_routeMeasure2, R.drawable.botones_medir_fg, 0, R.string.textos_botones15), new MenuButton(66, 117, R.id.button_mover_coord, R.drawable.botones_mover_a2, 0, R.string.textos_botones76), new MenuButton(67, 25, R.id.button_hide_route, R.drawable.botones_oculta_ruta, 0, R.string.textos_botones77), new MenuButton(68, 898, R.id.nav_carga_r, R.drawable.botones_rutas_add, 0, R.string.textos_botones78), new MenuButton(69, 903, R.id.nav_rut_foll, R.drawable.botones_seguir, 0, R.string.textos_botones79), new MenuButton(70, 904, R.id.nav_rut_nav, R.drawable.botones_navegacion_wpt, 0, R.string.textos_botones80), new MenuButton(71, 905, R.id.nav_rut_ralarm, R.drawable.botones_alarma, 0, R.string.textos_botones81), new MenuButton(72, 906, R.id.nav_rut_walarm, R.drawable.botones_walarma, 0, R.string.textos_botones82), new MenuButton(73, 907, R.id.nav_track_revert, R.drawable.botones_invertir_track, 0, R.string.textos_botones83), new MenuButton(74, 908, R.id.nav_rut_inv, R.drawable.botones_invertir, 0, R.string.textos_botones84), new MenuButton(75, 2003, R.id.button_search_mf, R.drawable.botones_search_map, 0, R.string.qa_wpt_geo3_sum), new MenuButton(76, 25, R.id.button_cluster, R.drawable.botones_cluster, 0, R.string.pref_wp_clus), new MenuButton(77, 609, R.id.button_search_wms, R.drawable.botones_mark, 0, R.string.qa_map_wms_i), new MenuButton(78, 609, R.id.button_search_wms2, R.drawable.botones_mark2, 0, R.string.qa_map_wms2_i), new MenuButton(79, 610, R.id.button_hide_overs, R.drawable.botones_oculta_over, 0, R.string.textos_botones85), new MenuButton(92, 2007, R.id.nav_viewshed, R.drawable.botones_vewshed, 0, R.string.qa_viewshed_sum), new MenuButton(93, 118, R.id.nav_legend, R.drawable.botones_legend, 0, R.string.qa_legend_sum), new MenuButton(94, 1101, R.id.nav_adv_ruler, R.drawable.botones_medir_plus, 0, R.string.qa_adv_measure), new MenuButton(100, 612, R.id.nav_ver_perfil, R.drawable.botones_cut, 0, R.string.qa_trk_perfil), new MenuButton(105, 25, R.id.nav_hide_wpt_tk, R.drawable.botones_wpt_track_forbidden, 0, R.string.qa_hide_wpt_tk), new MenuButton(111, 606, R.id.nav_add_slopes, R.drawable.botones_slopes, 0, R.string.qa_add_slopes_sum), new MenuButton(114, 2003, R.id.button_search_overlay, R.drawable.botones_search_capas, 0, R.string.qa_wpt_geo4_sum) };
  
  /**
   * Sets a fixed legend image address on the given source. The argument must not be null, and
   * nothing checks that it is the source built by createIgnRasterMap.
   */
  public static void applyLegend(MapSource settings)
  {
    settings.setLegendUrl("https://www.ign.es/web/resources/movil/leyenda_espana_vectorial.png");
  }
  
  /**
   * Builds the online raster source. The factory receives a display name, a number, a tile URL
   * template whose {$z}, {$x} and {$y} placeholders are filled per tile, an HTML attribution
   * string, and further numeric and projection settings. The result is then marked online and
   * enabled, and given a tile URL builder and a User-Agent header.
   */
  public static MapSource createIgnRasterMap()
  {
    MapSource map = MapFactory.create("Mapas", 237498, "http://www.ign.es/wmts/mapa-raster?request=getTile&layer=MTN&TileMatrixSet=GoogleMapsCompatible&TileMatrix={$z}&TileCol={$x}&TileRow={$y}&format=image/jpeg", "© <a href=\"https://www.cnig.es/\" target=\"_blank\">Instituto Geográfico Nacional (IGN)</a>", 0, 18, "MERCATORESFERICA", 256, true, false);
    map.setKind(MapSource.LayerKind.ONLINE);
    map.enabled = true;
    // The cast assumes the factory returns a TrackLayer. If it returned any other MapSource, this
    // line would throw ClassCastException. layer and map are the same object, so the calls below
    // configure the map that is returned.
    TrackLayer layer = (TrackLayer) map;
    // The template is read back from the map, so it matches what the factory stored. The 18 here
    // repeats the 18 given to the factory, and the two should be changed together.
    layer.setTileUrl(TileUrlFactory.create(map.getUrl(), null, null, 18));
    // Capacity 1 fits the single header added below. Because the list is a raw type, the element
    // type the setter expects is not checked at compile time.
    ArrayList headers = new ArrayList(1);
    // Reads the shared application instance, so this throws NullPointerException if
    // Aplicacion.instance or its config is not yet set. The header value is captured now, so later
    // changes to the config's userAgent do not reach this source.
    headers.add(new MapStringEntry("User-Agent", Aplicacion.instance.config.userAgent));
    layer.setHeaders(headers);
    return map;
  }
  
  /**
   * Compares only the file's last name component, never its directory, using exact case-sensitive
   * String.equals against two fixed names. A null file throws NullPointerException. The second
   * name contains an accented letter, so a case variant, or a name stored in a different Unicode
   * normalization form, returns false.
   */
  public static boolean isVectorMapFile(File file)
  {
    // Either match returns true, so swapping the two tests does not change the result.
    if ("vtiles_cnig.map.json".equals(file.getName())) {
      return true;
    }
    return "España vectorial.map.json".equals(file.getName());
  }
}
