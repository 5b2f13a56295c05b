/*
 * Turns a menu type and a screen state into a ToolKit. creaToolKit walks the fixed ENTRADAS table
 * in its order, keeps the rows whose tipo matches and which disponible allows for the given
 * ActivityMap.Status, then resolves each kept row's text and icon through the application context.
 * A menu's order therefore follows the table, not the enum, and a command's menu is fixed by its
 * row alone. Every call rebuilds the arrays and reloads the resources; nothing is cached between
 * calls.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obdera.oruxmaps.actividades.ActivityMap;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

/**
 * Builds the quick-action menus of the map's buttons: for a menu type and the screen's current
 * state, the commands offered with their texts and icons, in the same order.
 */
public class QuickActionBuilder {

	/** Every command a quick-action menu can offer. */
	public enum COMMAND {
		/**
		 * Each constant has exactly one row in ENTRADAS, listed in this same order; a constant
		 * added without a row is left out of every menu, since creaToolKit reads only that table.
		 */
		c_start_stop_tracking,
		c_start_stopLogging,
		c_deleteTrack,
		c_trackStats,
		c_trackCreate,
		c_startMultitracking,
		c_startVario,
		c_start_stop_tracking_heart,
		c_startOkMap,
		c_trackMng,
		c_toolRadar,
		c_toolStatus,
		c_toolLayar,
		c_twkScroll,
		c_twkGps,
		c_twkMeasure,
		c_mapGoto,
		c_mapNew,
		c_mapHere,
		c_mapShare,
		c_mapCreate,
		c_mapResume,
		c_wptCreate,
		c_wptList,
		c_wptSearch,
		c_wptMng,
		c_rutaLoad,
		c_rutaStats,
		c_rutaDelete,
		c_rutaFollow,
		c_rutaWptNav,
		c_rutaMng,
		c_rutaCache,
		c_rutaAlarm,
		c_wptAlarm,
		c_wptSiguiente,
		c_wptPrevio,
		c_rutainv,
		c_wptListRuta,
		c_startTrackingHeartNoLog,
		c_start_gps,
		c_start_gps_ext,
		c_wptPhoto,
		c_liveTracking,
		c_trackback,
		c_wptGeos,
		c_oruxMain,
		c_oruxHelp,
		c_oruxTuto,
		c_oruxAbout,
		c_areaCalculator,
		c_calibrator,
		c_mapDatum,
		c_twkLock,
		c_twkRefresh,
		c_twk3D,
		c_perfileNuevo,
		c_perAcercaDe,
		c_nightMode,
		c_pref_mapas,
		c_pref_tracks,
		c_pref_wpts,
		c_pref_locales,
		c_submenu_tweaks,
		c_submenu_tools
	}

	/** The menus: one per button of the map screen, plus the tools and tweaks submenus. */
	public enum Tipo {
		/**
		 * A command belongs to one of these menus only through its Entrada row. TOOLS and TWEAK
		 * have their own rows, apart from the MENU rows c_submenu_tools and c_submenu_tweaks;
		 * c_twkMeasure, despite its prefix, is a TOOLS row.
		 */
		TRACK, WPT, RUTA, MAPA, MENU, ORUX, TOOLS, TWEAK
	}

	/** A built menu: command i is shown with textos[i] and iconos[i]. */
	public static class ToolKit {
		/**
		 * The three arrays always have the same length, and index i of each describes the same
		 * menu item; a menu with nothing available gives three empty arrays, not null.
		 */
		public COMMAND[] command;
		public String[] textos;
		public Drawable[] iconos;
	}

	/**
	 * One table row: the command, the menu it appears in, and the string and drawable resource ids
	 * used to label it.
	 */
	private static class Entrada {
		final COMMAND command;
		final Tipo tipo;
		final int texto;
		final int icono;

		Entrada(COMMAND command, Tipo tipo, int texto, int icono) {
			this.command = command;
			this.tipo = tipo;
			this.texto = texto;
			this.icono = icono;
		}
	}

	/**
	 * The position of a row decides where its command shows within its menu. Some rows share an
	 * icon, e.g. both heart-monitor commands use botones_pulsometro, and c_start_stopLogging and
	 * c_start_gps both use botones_gps_on, so an icon alone does not identify a command.
	 */
	private static final Entrada[] ENTRADAS = {
		new Entrada(COMMAND.c_start_stop_tracking, Tipo.TRACK, R.string.qa_old_start_stop_tracking, R.drawable.botones_tracklogging_rec),
		new Entrada(COMMAND.c_start_stopLogging, Tipo.TRACK, R.string.qa_old_start_stoplogging, R.drawable.botones_gps_on),
		new Entrada(COMMAND.c_deleteTrack, Tipo.TRACK, R.string.qa_old_deletetrack, R.drawable.botones_borrar_tk),
		new Entrada(COMMAND.c_trackStats, Tipo.TRACK, R.string.qa_old_trackstats, R.drawable.botones_stats_tk),
		new Entrada(COMMAND.c_trackCreate, Tipo.TRACK, R.string.qa_old_trackcreate, R.drawable.botones_crear_track),
		new Entrada(COMMAND.c_startMultitracking, Tipo.TRACK, R.string.qa_old_startmultitracking, R.drawable.botones_multitracking),
		new Entrada(COMMAND.c_startVario, Tipo.TRACK, R.string.qa_old_startvario, R.drawable.botones_vario),
		new Entrada(COMMAND.c_start_stop_tracking_heart, Tipo.TRACK, R.string.qa_old_start_stop_tracking_heart, R.drawable.botones_pulsometro),
		new Entrada(COMMAND.c_startOkMap, Tipo.TRACK, R.string.qa_old_startokmap, R.drawable.botones_okmap),
		new Entrada(COMMAND.c_trackMng, Tipo.TRACK, R.string.qa_old_trackmng, R.drawable.botones_list),
		new Entrada(COMMAND.c_toolRadar, Tipo.TOOLS, R.string.qa_old_toolradar, R.drawable.botones_radar),
		new Entrada(COMMAND.c_toolStatus, Tipo.TOOLS, R.string.qa_old_toolstatus, R.drawable.botones_gps_status),
		new Entrada(COMMAND.c_toolLayar, Tipo.TOOLS, R.string.qa_old_toollayar, R.drawable.botones_vistas),
		new Entrada(COMMAND.c_twkScroll, Tipo.TWEAK, R.string.qa_old_twkscroll, R.drawable.botones_mover),
		new Entrada(COMMAND.c_twkGps, Tipo.TWEAK, R.string.qa_old_twkgps, R.drawable.botones_ajustes_gps),
		new Entrada(COMMAND.c_twkMeasure, Tipo.TOOLS, R.string.qa_old_twkmeasure, R.drawable.botones_medir),
		new Entrada(COMMAND.c_mapGoto, Tipo.MAPA, R.string.qa_old_mapgoto, R.drawable.botones_mover_a),
		new Entrada(COMMAND.c_mapNew, Tipo.MAPA, R.string.qa_old_mapnew, R.drawable.botones_mapas),
		new Entrada(COMMAND.c_mapHere, Tipo.MAPA, R.string.qa_old_maphere, R.drawable.botones_nuevo_aqui),
		new Entrada(COMMAND.c_mapShare, Tipo.MAPA, R.string.qa_old_mapshare, R.drawable.botones_share),
		new Entrada(COMMAND.c_mapCreate, Tipo.MAPA, R.string.qa_old_mapcreate, R.drawable.botones_crear_kml),
		new Entrada(COMMAND.c_mapResume, Tipo.MAPA, R.string.qa_old_mapresume, R.drawable.botones_restore_m),
		new Entrada(COMMAND.c_wptCreate, Tipo.WPT, R.string.qa_old_wptcreate, R.drawable.botones_crear_wpt),
		new Entrada(COMMAND.c_wptList, Tipo.WPT, R.string.qa_old_wptlist, R.drawable.botones_wpt_track),
		new Entrada(COMMAND.c_wptSearch, Tipo.WPT, R.string.qa_old_wptsearch, R.drawable.botones_search_map),
		new Entrada(COMMAND.c_wptMng, Tipo.WPT, R.string.qa_old_wptmng, R.drawable.botones_list_wpt),
		new Entrada(COMMAND.c_rutaLoad, Tipo.RUTA, R.string.qa_old_rutaload, R.drawable.botones_route_disk),
		new Entrada(COMMAND.c_rutaStats, Tipo.RUTA, R.string.qa_old_rutastats, R.drawable.botones_stats_rut),
		new Entrada(COMMAND.c_rutaDelete, Tipo.RUTA, R.string.qa_old_rutadelete, R.drawable.botones_borrar_rt),
		new Entrada(COMMAND.c_rutaFollow, Tipo.RUTA, R.string.qa_old_rutafollow, R.drawable.botones_seguir),
		new Entrada(COMMAND.c_rutaWptNav, Tipo.RUTA, R.string.qa_old_rutawptnav, R.drawable.botones_wpt_nav),
		new Entrada(COMMAND.c_rutaMng, Tipo.RUTA, R.string.qa_old_rutamng, R.drawable.botones_wpt_rutas),
		new Entrada(COMMAND.c_rutaCache, Tipo.RUTA, R.string.qa_old_rutacache, R.drawable.botones_geocaches),
		new Entrada(COMMAND.c_rutaAlarm, Tipo.RUTA, R.string.qa_old_rutaalarm, R.drawable.botones_alarma),
		new Entrada(COMMAND.c_wptAlarm, Tipo.RUTA, R.string.qa_old_wptalarm, R.drawable.botones_walarma),
		new Entrada(COMMAND.c_wptSiguiente, Tipo.RUTA, R.string.qa_old_wptsiguiente, R.drawable.botones_wpt_next),
		new Entrada(COMMAND.c_wptPrevio, Tipo.RUTA, R.string.qa_old_wptprevio, R.drawable.botones_wpt_previous),
		new Entrada(COMMAND.c_rutainv, Tipo.RUTA, R.string.qa_old_rutainv, R.drawable.botones_invertir),
		new Entrada(COMMAND.c_wptListRuta, Tipo.WPT, R.string.qa_old_wptlistruta, R.drawable.botones_wpt_rutas),
		new Entrada(COMMAND.c_startTrackingHeartNoLog, Tipo.TOOLS, R.string.qa_old_starttrackingheartnolog, R.drawable.botones_pulsometro),
		new Entrada(COMMAND.c_start_gps, Tipo.TRACK, R.string.qa_old_start_gps, R.drawable.botones_gps_on),
		new Entrada(COMMAND.c_start_gps_ext, Tipo.TRACK, R.string.qa_old_start_gps_ext, R.drawable.botones_gps_ext),
		new Entrada(COMMAND.c_wptPhoto, Tipo.WPT, R.string.qa_old_wptphoto, R.drawable.botones_foto_wpt),
		new Entrada(COMMAND.c_liveTracking, Tipo.TRACK, R.string.qa_old_livetracking, R.drawable.botones_mmt),
		new Entrada(COMMAND.c_trackback, Tipo.TRACK, R.string.qa_old_trackback, R.drawable.botones_invertir_track),
		new Entrada(COMMAND.c_wptGeos, Tipo.WPT, R.string.qa_old_wptgeos, R.drawable.botones_search_geoc),
		new Entrada(COMMAND.c_oruxMain, Tipo.ORUX, R.string.qa_old_oruxmain, R.drawable.botones_home),
		new Entrada(COMMAND.c_oruxHelp, Tipo.ORUX, R.string.qa_old_oruxhelp, R.drawable.botones_ayuda),
		new Entrada(COMMAND.c_oruxTuto, Tipo.ORUX, R.string.qa_old_oruxtuto, R.drawable.botones_orux),
		new Entrada(COMMAND.c_oruxAbout, Tipo.ORUX, R.string.qa_old_oruxabout, R.drawable.botones_site),
		new Entrada(COMMAND.c_areaCalculator, Tipo.TOOLS, R.string.qa_old_areacalculator, R.drawable.botones_area),
		new Entrada(COMMAND.c_calibrator, Tipo.TOOLS, R.string.qa_old_calibrator, R.drawable.botones_mark),
		new Entrada(COMMAND.c_mapDatum, Tipo.MAPA, R.string.qa_old_mapdatum, R.drawable.botones_grid),
		new Entrada(COMMAND.c_twkLock, Tipo.TWEAK, R.string.qa_old_twklock, R.drawable.botones_bloquear),
		new Entrada(COMMAND.c_twkRefresh, Tipo.TWEAK, R.string.qa_old_twkrefresh, R.drawable.botones_refresh),
		new Entrada(COMMAND.c_twk3D, Tipo.TWEAK, R.string.qa_old_twk3d, R.drawable.botones_tresd),
		new Entrada(COMMAND.c_perfileNuevo, Tipo.MENU, R.string.qa_old_perfilenuevo, R.drawable.botones_configuracion),
		new Entrada(COMMAND.c_perAcercaDe, Tipo.MENU, R.string.qa_old_peracercade, R.drawable.botones_site),
		new Entrada(COMMAND.c_nightMode, Tipo.TWEAK, R.string.qa_old_nightmode, R.drawable.botones_brillo),
		new Entrada(COMMAND.c_pref_mapas, Tipo.MENU, R.string.qa_old_pref_mapas, R.drawable.botones_twk_map),
		new Entrada(COMMAND.c_pref_tracks, Tipo.MENU, R.string.qa_old_pref_tracks, R.drawable.botones_track_tweak),
		new Entrada(COMMAND.c_pref_wpts, Tipo.MENU, R.string.qa_old_pref_wpts, R.drawable.botones_wpt_edit),
		new Entrada(COMMAND.c_pref_locales, Tipo.MENU, R.string.qa_old_pref_locales, R.drawable.botones_configuracion),
		new Entrada(COMMAND.c_submenu_tweaks, Tipo.MENU, R.string.qa_old_submenu_tweaks, R.drawable.botones_capas_tweak),
		new Entrada(COMMAND.c_submenu_tools, Tipo.MENU, R.string.qa_old_submenu_tools, R.drawable.botones_mf_gear),
	};

	/**
	 * Holds no state; the result of creaToolKit depends only on its arguments and the app
	 * resources.
	 */
	public QuickActionBuilder() {
	}

	/** Whether a command is offered in the given state. */
	private static boolean disponible(COMMAND c, ActivityMap.Status s) {
		// Only the commands named here depend on the state; any other command reaches default and
		// is always offered in its menu, e.g. c_start_stop_tracking or c_wptCreate.
		switch (c) {
		// Example: with a loaded track while tracking (isTrack true, tracking true), c_deleteTrack
		// and c_trackCreate are dropped while c_trackStats and c_trackback stay.
		case c_deleteTrack:
			return s.isTrack && !s.tracking;
		case c_trackStats:
			return s.isTrack;
		case c_trackCreate:
			return !s.tracking;
		case c_startMultitracking:
			return s.canLiveTracking;
		case c_startVario:
			return s.barometer;
		case c_start_stop_tracking_heart:
			return s.heartMonitor;
		case c_startOkMap:
			return s.okmap;
		// c_mapCreate needs a downloadable map that is not locked, while c_mapResume needs only
		// downloadable, so a locked downloadable map shows resume but not create.
		case c_mapCreate:
			return s.downloadable && !s.locked;
		case c_mapResume:
			return s.downloadable;
		case c_wptList:
			return s.isWptTrack;
		case c_rutaStats:
			return s.isRuta;
		case c_rutaDelete:
			return s.isRuta;
		case c_rutaFollow:
			return s.isRuta;
		case c_rutaWptNav:
			return s.isWptRuta;
		case c_rutaCache:
			return s.isWptRuta;
		case c_rutaAlarm:
			return s.followingRuta;
		// The alarm, next and previous waypoint commands share one rule: shown while wptNav or
		// caching is set.
		case c_wptAlarm:
			return s.wptNav || s.caching;
		case c_wptSiguiente:
			return s.wptNav || s.caching;
		case c_wptPrevio:
			return s.wptNav || s.caching;
		case c_rutainv:
			return s.isRuta;
		case c_wptListRuta:
			return s.isWptRuta;
		case c_startTrackingHeartNoLog:
			return s.heartMonitor;
		// c_start_gps and c_start_gps_ext test opposite values of extGps and are both TRACK rows,
		// so the TRACK menu always shows exactly one of them.
		case c_start_gps:
			return !s.extGps;
		case c_start_gps_ext:
			return s.extGps;
		case c_liveTracking:
			return s.canLiveTracking;
		case c_trackback:
			return s.isTrack;
		case c_twkRefresh:
			return s.onlineMap;
		default:
			return true;
		}
	}

	/**
	 * Builds the menu in two passes: first the matching, available rows go into a list, so the
	 * array size n is known, then each gets its text and icon. Example: for Tipo.ORUX, whose four
	 * rows are not named in disponible, the result always has length 4, in the order c_oruxMain,
	 * c_oruxHelp, c_oruxTuto, c_oruxAbout.
	 */
	public ToolKit creaToolKit(Tipo tipo, ActivityMap.Status s) {
		// The application instance serves as the Context for resolving resources; ctx is used
		// below without a null check, so it must exist before a menu is built.
		Context ctx = AppStatus.getInstance();
		ArrayList<Entrada> lista = new ArrayList<Entrada>();
		for (Entrada e : ENTRADAS) {
			if (e.tipo == tipo && disponible(e.command, s))
				lista.add(e);
		}
		ToolKit tk = new ToolKit();
		int n = lista.size();
		tk.command = new COMMAND[n];
		tk.textos = new String[n];
		tk.iconos = new Drawable[n];
		for (int i = 0; i < n; i++) {
			Entrada e = lista.get(i);
			tk.command[i] = e.command;
			// Texts and icons are resolved on every call, so they follow the current resource
			// configuration rather than values fixed when the table was built.
			tk.textos[i] = ctx.getString(e.texto);
			tk.iconos[i] = ctx.getResources().getDrawable(e.icono);
		}
		return tk;
	}
}
