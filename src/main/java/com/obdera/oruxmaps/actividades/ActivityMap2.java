package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.mapas.GpsGateLiveTrackingService;
import com.obdera.oruxmaps.mapas.LiveTrackingService;
import com.obdera.oruxmaps.mapas.OkMapLiveTrackingService;
import com.obdera.oruxmaps.mapas.TrackingService;
import com.obdera.oruxmaps.mapas.VarioService;
import com.obdera.oruxmaps.misviews.AllowChildInterceptTouchEventDrawerLayout;
import com.obdera.oruxmaps.misviews.CompassCache;
import com.obdera.oruxmaps.misviews.MapViewport;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.weather.openweather.OpenWeather;
import com.obdera.oruxmaps.weather.openweather.Weather;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AlertDialogBuilder;
import unnamed.AppConfig;
import unnamed.AppFonts;
import unnamed.AppLauncher;
import unnamed.AreaFormat;
import unnamed.BackupRestore;
import unnamed.ChoiceDialog2;
import unnamed.ClimberDialog;
import unnamed.CoordinatesDialog;
import unnamed.DistanceFormatter;
import unnamed.ExportUtils;
import unnamed.Geodesy;
import unnamed.GpsNmeaManager;
import unnamed.HttpMapSource;
import unnamed.TrackRepository;
import unnamed.TrackPoint;
import unnamed.TrackImporter;
import unnamed.MapOverlayItem;
import unnamed.GeoPoint;
import unnamed.FileUtils;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.LocationService;
import unnamed.MapLayerFactory;
import unnamed.MapItemListener;
import unnamed.MapManager;
import unnamed.MapSource;
import unnamed.MediaCaptureHelper;
import unnamed.MenuButton;
import unnamed.MapToolListener;
import unnamed.MultiTrackLayer;
import unnamed.OrientationSensor;
import unnamed.OverlayTweakDialog;
import unnamed.RegularPolygonTool;
import unnamed.NavMenu;
import unnamed.NavigationMenu;
import unnamed.ProgressMessage;
import unnamed.ProgressMessageListener;
import unnamed.OverlayLayerManager;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.RouteListFragment;
import unnamed.RouteOverlay;
import unnamed.RoutePlanner;
import unnamed.RouteTracker;
import unnamed.ServiceState;
import unnamed.ServiceUrls;
import unnamed.ShareMapDialog;
import unnamed.SkyViewFragment;
import unnamed.SmsTrackingController;
import unnamed.SpeechUtils;
import unnamed.StateEvent;
import unnamed.StatusBarIcons;
import unnamed.StatsPanel;
import unnamed.Track;
import unnamed.TrackChartFragment;
import unnamed.TrackDbHelper;
import unnamed.TrackLogger;
import unnamed.TrackOverlay;
import unnamed.TrackStorage;
import unnamed.TransientTrack;
import unnamed.Waypoint;
import unnamed.WeatherPicker;
import unnamed.WmsLayer;

/**
 * The main screen: the map (MapViewController over two MapViewports), the navigation drawer on
 * the left, the statistics drawer on the right, a hint line and the sheets of the map tools. While
 * the app is still starting, the hint line shows the start-up steps and the map comes up once the
 * start is done.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity {

	/** A panel that follows the screen: accept(1) in portrait, accept(2) in landscape. */
	public interface IntCallback {
		void accept(int orientation);
	}

	public static final int HINT_DELAY = 4000;

	public MapViewController mapController;
	public AllowChildInterceptTouchEventDrawerLayout drawer;
	public NavigationMenu navigationMenu;
	public StatsPanel statsPanel;
	public IntCallback routePanel;
	public TextView hintView;
	public StatusBarIcons statusIcons;
	public CursorGpsPintable cursor;
	/** A GPS fix: while the GPS runs the map follows it, unless scrolled by hand (scroll mode). */
	public final LocationListener2 gpsListener = event -> {
		if (aplicacion.config.floating && !this.hintVisible) {
			mapController.moveTo(event.location.getLatitude(), event.location.getLongitude());
		} else {
			refreshMapView();
		}
	};
	/** A service started or stopped: the status icons follow. */
	public final StateEvent.Handler stateListener = event -> runOnUiThread(this::updateStatusIcons);
	public boolean hintVisible;
	public final Handler handler = new ActivityHandler(this);
	public final List<Integer> drawerIds = new ArrayList<>();
	/** The group of each row of the drawer, and the groups folded away. */
	public final List<NavMenu.NavMenuItem> drawerGroups = new ArrayList<>();
	public final Set<NavMenu.NavMenuItem> collapsedGroups = new HashSet<>();
	/** The sub-entry of each row of the drawer (null on a group's row). */
	public final List<NavMenu.NavSubItem> drawerSubs = new ArrayList<>();
	public final Runnable hideHint = this::hideHint;
	public final ProgressMessageListener progressListener = this::onProgressEvent;
	public final AppFonts dashBuilder = new AppFonts();
	public ArrayList dashWidgets = new ArrayList();
	public long lastDashUpdate = -1L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map2);
		drawer = findViewById(R.id.drawer_layout);
		hintView = findViewById(R.id.tv_hint);
		statusIcons = new StatusBarIcons(findViewById(R.id.status_icons), aplicacion.config.darkTheme);
		aplicacion.progressNotifier.subscribe(StateEvent.TOPIC, stateListener);
		navigationMenu = new NavigationMenu(this);
		statsPanel = new StatsPanel(this);
		statsPanel.createView(getLayoutInflater(), findViewById(R.id.right_drawer));
		drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View view) {
				if (view.getId() == R.id.right_drawer) {
					statsPanel.attach(drawer);
				} else if (mapController != null) {
					fillDrawer();
				}
			}

			@Override
			public void onDrawerClosed(View view) {
				if (view.getId() == R.id.right_drawer) statsPanel.detach(drawer);
			}
		});
		ListView list = findViewById(R.id.nav_list);
		list.setOnItemClickListener((parent, view, position, id) -> onDrawerItem(position));
		// a first run goes through About, which runs the first-run steps
		if (aplicacion.config.rounded) startActivity(new Intent(this, ActivityAcercade.class));
		aplicacion.startWearableService();
		if (savedInstanceState == null) readIntent(getIntent());

		if (aplicacion.isStarted()) {
			initMap();
			fillDrawer();
		} else {
			// the start-up steps are shown until the app has started
			aplicacion.progressNotifier.register(ProgressMessage.TYPE, progressListener);
			showHint(getString(R.string.ini_services), false);
			aplicacion.mainExecutor.execute(() -> {
				aplicacion.waitForStartup();
				runOnUiThread(this::onAppStarted);
			});
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readIntent(intent);
	}

	/**
	 * A file sent to the screen (VIEW, from other apps and the downloads, a web address being
	 * downloaded first; LOAD_FILE) is loaded as a route, or as an overlay when its "overlay" extra
	 * says so. A wake-up ("weakup") shows the screen over the lock screen and turns the screen on.
	 */
	public final void readIntent(Intent intent) {
		if (intent.getBooleanExtra("weakup", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Uri uri = intent.getData();
		if (uri != null && (Intent.ACTION_VIEW.equals(intent.getAction()) || "com.oruxmaps.LOAD_FILE".equals(intent.getAction())))
			loadFiles(null, Collections.singletonList(uri), Collections.singletonList(intent.getType()), intent.getBooleanExtra("overlay", false));
	}

	public final void onAppStarted() {
		aplicacion.progressNotifier.unregister(ProgressMessage.TYPE, progressListener);
		if (destroyed) return;
		initMap();
		fillDrawer();
		scheduleHintHide(true);
	}

	public final void onProgressEvent(ProgressMessage message) {
		showHint(message.text, false);
	}

	/** Makes the map controller over the two map views and shows the last map. */
	public final void initMap() {
		if (mapController != null) return;
		MapViewport primary = findViewById(R.id.mapaview);
		MapViewport secondary = findViewById(R.id.mapaview_old);
		mapController = new MapViewController(primary, secondary, true);
		mapController.applyPreferences(unnamed.PreferenceStore.getPreferences(aplicacion.config.placeholder));
		mapController.openLastMap();
		// the GPS cursor, drawn over the map at each fix
		cursor = new CursorGpsPintable(this);
		cursor.setCompassMode(1);
		cursor.loadPreferences();
		mapController.addItem(cursor);
		cursor.setDrawing(true);
		aplicacion.progressNotifier.register(LocationEvent.TYPE, gpsListener);
		listenToGestures((View) primary);
		listenToGestures((View) secondary);
		if (!paused) mapController.resume();
	}

	/**
	 * The dashboard over the map (as Activity3DMapbox builds it): a cell per item shown, three a
	 * row, in the order its settings screen (ActivityDashControlSorted) saves; built again when
	 * that changed.
	 */
	public final void updateDashboard() {
		long time = AppFonts.currentTime();
		if (time == lastDashUpdate) return;
		ArrayList widgetViews = new ArrayList();
		AppFonts.recycle(dashWidgets);
		dashWidgets = dashBuilder.buildWidgets(this, widgetViews, getResources().getDisplayMetrics().widthPixels, time, AppFonts.LayoutMode.ANTIGUO, null);
		ViewGroup dashLayout = findViewById(R.id.dashboard);
		dashLayout.removeAllViews();
		for (Object view : widgetViews) dashLayout.addView((View) view);
		lastDashUpdate = time;
	}

	/** Drag pans the map, pinch zooms it, a double tap zooms in. */
	public final void listenToGestures(View mapView) {
		final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mapController.panByPixels(dx, dy);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float zoom = mapController.getSpeed();
				mapController.animateZoomTo(zoom, 2 * zoom, true);
				return true;
			}
		});
		final ScaleGestureDetector pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mapController.zoomBy(detector.getScaleFactor());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				mapController.adjustZoomLevel();
			}
		});
		mapView.setOnTouchListener((v, event) -> {
			if (activeTool != null && onToolTouch(event)) return true;
			onMapTouch(event);
			pinch.onTouchEvent(event);
			if (!pinch.isInProgress()) gestures.onTouchEvent(event);
			return true;
		});
	}

	/**
	 * The drawer lists each available entry of the navigation menu, then its sub-entries. A group
	 * with no action of its own (actionId 0) folds its sub-entries away or opens them on a tap; a
	 * group with settings (settingsId) shows their icon, which opens them. A sub-entry with a
	 * check state shows it in a check box at its end.
	 */
	public final void fillDrawer() {
		drawerIds.clear();
		drawerGroups.clear();
		drawerSubs.clear();
		List<String> titles = new ArrayList<>();
		for (NavMenu.NavMenuItem item : navigationMenu.items) {
			if (!item.isAvailable()) continue;
			item.update();
			drawerIds.add(item.actionId);
			drawerGroups.add(item);
			drawerSubs.add(null);
			titles.add(getString(item.title));
			if (collapsedGroups.contains(item)) continue;
			for (NavMenu.NavSubItem sub : item.subItems) {
				if (!sub.enabled) continue;
				drawerIds.add(sub.id);
				drawerGroups.add(item);
				drawerSubs.add(sub);
				titles.add("    " + getString(sub.title));
			}
		}
		ListView list = findViewById(R.id.nav_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_row, android.R.id.text1, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				NavMenu.NavMenuItem group = drawerGroups.get(position);
				ImageView settings = row.findViewById(R.id.drawer_settings);
				NavMenu.NavSubItem sub = drawerSubs.get(position);
				CheckBox check = row.findViewById(R.id.drawer_check);
				boolean checkable = sub != null && (sub.state != null || sub.checkProvider != null);
				check.setVisibility(checkable ? View.VISIBLE : View.GONE);
				if (checkable) check.setChecked(sub.checked);
				boolean shown = sub == null && group.settingsId != 0;
				settings.setVisibility(shown ? View.VISIBLE : View.GONE);
				if (shown) {
					settings.setImageResource(group.settingsIcon);
					settings.setOnClickListener(v -> {
						drawer.closeDrawer(Gravity.START);
						onNavAction(group.settingsId);
					});
				}
				return row;
			}
		});
	}

	public final void onDrawerItem(int position) {
		if (position < 0 || position >= drawerIds.size()) return;
		if (drawerIds.get(position) == 0) {
			NavMenu.NavMenuItem group = drawerGroups.get(position);
			if (!collapsedGroups.remove(group)) collapsedGroups.add(group);
			fillDrawer();
			return;
		}
		// an entry that can't be used now says why (its state's canExecute)
		NavMenu.NavSubItem sub = drawerSubs.get(position);
		if (sub != null && sub.state != null && !sub.state.canExecute()) return;
		drawer.closeDrawer(Gravity.START);
		onNavAction(drawerIds.get(position));
		updateStatusIcons();
	}

	/** Carries out a drawer or button entry: each part of the program answers for its own ids. */
	public void onNavAction(int id) {
		if (!onScreenAction(id) && !onTrackAction(id) && !onWaypointAction(id) && !onSourceAction(id) && !onSensorAction(id))
			onOnlineAction(id);
	}

	/** The main screen's own entries: display, map tools, layers, settings. Returns whether it knew the id. */
	public boolean onScreenAction(int id) {
		AppConfig config = aplicacion.config;
		if (id == R.id.nav_conf_gps || id == R.id.save_button || id == R.id.nav_sensors) {
			openSettings(ActivityPreferencesXML2.TO_SENSORS);
		} else if (id == R.id.nav_conf_maps) {
			openSettings(ActivityPreferencesXML2.TO_MAPAS);
		} else if (id == R.id.nav_conf_tracks) {
			openSettings(ActivityPreferencesXML2.TO_TRACKS);
		} else if (id == R.id.nav_conf_wpts) {
			openSettings(ActivityPreferencesXML2.TO_WPTS);
		} else if (id == R.id.nav_live) {
			openSettings(ActivityPreferencesXML2.TO_MULTI);
		} else if (id == R.id.nav_conf_live) {
			openSettings(ActivityPreferencesXML2.TO_INTEGRATION);
		} else if (id == R.id.nav_start_gps) {
			onNavAction(R.id.nav_start_gps2);
		} else if (id == R.id.enable_tracklog_button) {
			onNavAction(R.id.nav_start_rec2);
		} else if (id == R.id.zoom_mas_button || id == R.id.zoom_menos_button) {
			if (mapController != null) {
				float zoom = mapController.getSpeed();
				mapController.animateZoomTo(zoom, id == R.id.zoom_mas_button ? 2 * zoom : zoom / 2, true);
			}
		} else if (id == R.id.zoom_eq_button) {
			// back to the map level's own scale
			if (mapController != null) mapController.animateZoomTo(mapController.getSpeed(),
					MapViewController.ZOOM_SCALES[mapController.getZoomOffset() + 8], true);
		} else if (id == R.id.waypoint_view_button) {
			onNavAction(R.id.nav_wpts_ruta);
		} else if (id == R.id.button_mover_coord) {
			onNavAction(R.id.nav_move_map);
		} else if (id == R.id.nav_tresde_view || id == R.id.nav_tresde_new) {
			onNavAction(R.id.nav_map_mode);
		} else if (id == R.id.button_herra) {
			startActivity(new Intent(this, ActivityPreferencesXML2.class));
		} else if (id == R.id.nav_lock_display) {
			// the screen is kept on (the setting app_alw_lock)
			config.wavy = !config.wavy;
			applyScreenOn();
		} else if (id == R.id.nav_rotation) {
			new ChoiceDialog2().show(this, (dialog, which) -> setRotation(which), getString(R.string.qa_rotate_sum), R.array.rotation_modes, rotationMode);
		} else if (id == R.id.nav_side_pan || id == R.id.side_dash) {
			// the navigation drawer, or the data drawer on the other side
			int side = id == R.id.nav_side_pan ? Gravity.START : Gravity.END;
			if (drawer.isDrawerOpen(side)) {
				drawer.closeDrawer(side);
			} else {
				drawer.openDrawer(side);
			}
		} else if (id == R.id.go_home) {
			// back to the map shown before (the map controller's home map)
			if (mapController != null) mapController.openLastMap();
		} else if (id == R.id.zoom_magic) {
			askScale();
		} else if (id == R.id.areas) {
			showAreas();
		} else if (id == R.id.button_measurement) {
			startDrawingTool(3);
		} else if (id == R.id.nav_adv_ruler) {
			startDrawingTool(5);
		} else if (id == R.id.button_routeMeasure2 || id == R.id.nav_overlay_create) {
			startDrawingTool(0);
		} else if (id == R.id.button_gpsstatus) {
			showPanel(new SkyViewFragment(), "sky");
		} else if (id == R.id.nav_ver_perfil) {
			// the route's profile
			showPanel(new TrackChartFragment(), "profile");
		} else if (id == R.id.radar_cache) {
			showRadar();
		} else if (id == R.id.button_search_overlay) {
			searchOverlays();
		} else if (id == R.id.button_chart) {
			// the statistics of the recorded track, or with a route, of the one chosen
			if (RouteTracker.getInstance().getCurrentRoute() == null) {
				onNavAction(R.id.nav_track_stats);
			} else {
				new ChoiceDialog2().show(this, (dialog, which) -> onNavAction(which == 0 ? R.id.nav_track_stats : R.id.nav_route_stats),
						R.array.entries_list_which_stats, getString(R.string.select_opt));
			}
		} else if (id == R.id.button_radar) {
			startActivity(new Intent(this, ActivityStats.class).putExtra("mainTrack", true).putExtra("fromMap", true));
		} else if (id == R.id.climber_graph) {
			ClimberDialog.showClimberDialog(this, false);
		} else if (id == R.id.nav_voice) {
			SpeechUtils.toggleVoice(this, false);
		} else if (id == R.id.start_wear) {
			aplicacion.startWearableService();
		} else if (id == R.id.button_search_wms || id == R.id.button_search_wms2) {
			// what the WMS layer chosen in the settings holds at the map's centre
			WmsLayer wms = aplicacion.dataStore.getWmsManager().getSelected();
			Location c = mapCenter();
			if (wms == null) {
				safeToast(R.string.no_wms_layer, 3);
			} else {
				wms.requestFeatureInfo((info, url) -> new AlertDialogBuilder.Builder(this).setTitle(wms.getName())
						.setMessage(info == null ? getString(R.string.error) : info).setPositiveButton(R.string.ok, null).create().show(),
						c.getLatitude(), c.getLongitude(), wms.levels.length - 1);
			}
		} else if (id == R.id.nav_add_grid) {
			// the map's grid, drawn by the map view over each tile
			if (mapController != null && mapController.currentMap != null) {
				mapController.currentMap.gridVisible = !mapController.currentMap.gridVisible;
				mapController.rebuildTileLayer();
			}
		} else if (id == R.id.button_hide_route) {
			// the routes' lines and waypoints are hidden or shown again
			RouteOverlay routes = RouteTracker.getInstance().overlay;
			routes.setDrawing(!routes.drawing);
			refreshMapView();
		} else if (id == R.id.tts_on) {
			// the spoken messages while recording (enable_tts, MetricSpeaker)
			config.transparent = !config.transparent;
			PreferenceStore.editor(config.placeholder).putBoolean("enable_tts", config.transparent).apply();
		} else if (id == R.id.nav_overlay_remove) {
			OverlayLayerManager.getInstance().clearOverlays();
			refreshMapView();
		} else if (id == R.id.nav_overlay_tweak) {
			new OverlayTweakDialog().show(getSupportFragmentManager(), "tweak_overlays");
		} else if (id == R.id.button_hide_overs) {
			OverlayLayerManager.getInstance().togglePaths();
			refreshMapView();
		} else if (id == R.id.button_scroll) {
			// scroll mode: the map stays where it is moved to; leaving it centres the map on the
			// GPS position again
			if (hintVisible) {
				scheduleHintHide(false);
				Location gps = LocationService.getInstance().getLastLocation(false);
				if (mapController != null && gps != null) mapController.moveTo(gps.getLatitude(), gps.getLongitude());
			} else {
				showHint(getString(R.string.qa_mover_gps4), false);
			}
		} else if (id == R.id.nav_move_map) {
			new CoordinatesDialog(this, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.NaN, Double.NaN, false, false,
					new CoordinatesDialog.CoordinatesListener() {
						@Override
						public void onCoordinatesChanged(double[] coords, CoordinatesDialog dialog) {
							if (mapController != null && !Double.isNaN(coords[0]) && !Double.isNaN(coords[1]))
								mapController.moveTo(coords[0], coords[1]);
						}
					}, R.string.qa_move_map2);
		} else if (id == R.id.nav_map_mode) {
			Location c = mapCenter();
			startActivity(new Intent(this, Activity3DMapbox.class).putExtra("lat", c.getLatitude()).putExtra("lon", c.getLongitude())
					.putExtra("lvl", mapController == null ? 10 : mapController.getCurrentLevel().zoom));
		} else if (id == R.id.nav_twk_night) {
			config.xRequired = !config.xRequired;
			applyNightMode();
		} else if (id == R.id.nav_twk_night_auto) {
			// the automatic night mode of the settings (at_ng_mod): the light sensor switches it
			config.autoNightMode = !config.autoNightMode;
			if (config.autoNightMode && config.xRequired) {
				config.xRequired = false;
				applyNightMode();
			}
			followLight();
		} else if (id == R.id.nav_twk_refresh) {
			if (mapController != null) mapController.reloadTiles();
		} else if (id == R.id.nav_twk_tiles) {
			MapManager.getInstance().clear();
			if (mapController != null) mapController.reloadTiles();
		} else if (id == R.id.nav_twk_lock) {
			HttpMapSource.setLocked(!HttpMapSource.isLocked());
		} else if (id == R.id.inmersion) {
			config.fillEnabled = !config.fillEnabled;
			applyImmersive();
		} else if (id == R.id.nav_restore_bk) {
			BackupRestore.showBackupDialog(this);
		} else if (id == R.id.nav_map_share || id == R.id.nav_map_redes) {
			// shares the place shown: the map's centre, its view and zoom, and the GPS position when there is a fix
			if (mapController == null) return true;
			MapSource map = mapController.getCurrentMap();
			Location gps = LocationService.getInstance().getLastLocation(false);
			new ShareMapDialog().showShareDialog(this, null, map == null ? "" : map.getName(), "", mapCenter(), gps,
					mapController.getViewBounds(), mapController.getCurrentLevel().zoom);
		} else {
			return false;
		}
		return true;
	}

	/** The bars of buttons the settings choose (ActivityBotonator): top, bottom, left, right. */
	public static final int[] BARS = {R.id.Ll_sup, R.id.Ll_inf, R.id.Ll_izq, R.id.Ll_der};

	/** Fills the bars; each button carries out its action as the drawer's entries do. */
	public final void placeButtons() {
		SharedPreferences prefs = ActivityBotonator.prefs();
		for (int bar = 0; bar < BARS.length; bar++) {
			ViewGroup view = findViewById(BARS[bar]);
			view.removeAllViews();
			for (MenuButton b : ActivityBotonator.buttonsOf(prefs.getString(ActivityBotonator.KEYS[bar], ActivityBotonator.DEFAULTS[bar]))) {
				Button button = new Button(this);
				button.setId(b.viewId);
				button.setCompoundDrawablesWithIntrinsicBounds(0, b.icon, 0, 0);
				button.setText(b.label);
				button.setOnClickListener(v -> {
					onNavAction(b.viewId);
					updateStatusIcons();
				});
				view.addView(button);
			}
		}
	}

	/** The map tool working on the map now (drawing, measuring), which gets the map's touches. */
	public MapToolListener activeTool;

	/** Opens the drawing tool in one of its modes (entries_list_tool): 0 freehand line, 3 line, 5 line with points. */
	public final void startDrawingTool(int mode) {
		if (mapController == null) return;
		RegularPolygonTool tool = new RegularPolygonTool(this, mapController, new TrackOverlay());
		tool.show2((ViewGroup) findViewById(R.id.bs), 0, 0);
		tool.shapeType = mode;
		((TrackOverlay) tool.item).setMode(mode);
		((TextView) tool.sheetView.findViewById(R.id.tool)).setText(getResources().getStringArray(R.array.entries_list_tool)[mode]);
		activeTool = tool;
	}

	/**
	 * Hands a touch of the map to the active tool: while it draws freehand (canDraw false) the
	 * drag draws and the map stays still; otherwise a tap adds a point and the map moves as usual.
	 */
	public final boolean onToolTouch(MotionEvent event) {
		MapToolListener tool = activeTool;
		float x = event.getX(), y = event.getY();
		if (!tool.canDraw()) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				tool.onMove(x, y);
			} else {
				tool.onTouchUp(false, x, y, 0, 0);
				if (event.getActionMasked() == MotionEvent.ACTION_UP) tool.onReset();
			}
			refreshMapView();
			showMeasure(false);
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			toolDown[0] = x;
			toolDown[1] = y;
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(x - toolDown[0]) + Math.abs(y - toolDown[1]) < 16) {
			int[] point = mapController.projectPoints((int) x, (int) y, new int[2]);
			double[] ll = new double[2];
			mapController.getProjection().getDoubleArray(point[0], point[1], ll);
			tool.onPointAdded(null, ll[0], ll[1], 0, point, false);
			Location at = new Location("");
			at.setLatitude(ll[0]);
			at.setLongitude(ll[1]);
			tool.onLocationChanged(at);
			refreshMapView();
			showMeasure(true);
		}
		return false;
	}

	public final float[] toolDown = new float[2];

	/** Shows in the tool's sheet what it has drawn measures: the length of its lines, the area of its closed shapes. */
	public final void showMeasure(boolean afterCoordinates) {
		RegularPolygonTool tool = (RegularPolygonTool) activeTool;
		Track drawn = ((TrackOverlay) tool.item).getTrack();
		TrackStorage.refresh(drawn);
		String text = DistanceFormatter.formatDistance(drawn.length);
		for (PolylineShape s : drawn.getSegments()) {
			if (s.filled) {
				text += "  " + AreaFormat.formatTrackArea(drawn, true);
				break;
			}
		}
		tool.coordinatesView.setText(afterCoordinates ? tool.coordinatesView.getText() + "\n" + text : text);
	}

	/** The area enclosed by the recorded track and by the route. */
	public final void showAreas() {
		StringBuilder text = new StringBuilder();
		Track track = TrackLogger.getInstance().getCurrentTrack();
		if (track.hasLocation()) text.append(getString(R.string.calcula_area_track)).append('\n').append(AreaFormat.formatTrackArea(track, false)).append("\n\n");
		Track route = RouteTracker.getInstance().getCurrentRoute();
		if (route != null) text.append(getString(R.string.calcula_area_route)).append('\n').append(AreaFormat.formatTrackArea(route, false));
		new AlertDialogBuilder.Builder(this).setTitle(R.string.calcula_area).setMessage(text.toString())
				.setPositiveButton(R.string.ok, null).create().show();
	}

	/** Shows a panel (the satellites, the profile) over the whole screen; back closes it. */
	public final void showPanel(Fragment panel, String tag) {
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel, tag).addToBackStack(tag).commit();
		getSupportFragmentManager().executePendingTransactions();
		View view = panel.getView();
		if (view != null) {
			view.setBackgroundColor(aplicacion.config.darkTheme ? Color.BLACK : Color.WHITE);
			view.setClickable(true);
		}
	}

	/** Where the waypoint being navigated to lies from here, turned with the compass (CompassCache). */
	public final void showRadar() {
		MapOverlayItem target = RouteTracker.getInstance().getCurrentWaypoint();
		if (target == null) {
			safeToast(R.string.no_wpts_curr, 3);
			return;
		}
		CompassCache radar = new CompassCache(this);
		Location to = new Location("");
		to.setLatitude(target.lat);
		to.setLongitude(target.lon);
		radar.setTargetPosition(to);
		Location here = LocationService.getInstance().getLastLocation(false);
		radar.setCurrentPosition(here != null ? here : mapCenter());
		OrientationSensor.OrientationListener turn = (azimuth, pitch, roll) -> {
			radar.setBearing(azimuth);
			radar.invalidate();
		};
		OrientationSensor.getInstance().addListener(turn);
		AlertDialogBuilder dialog = new AlertDialogBuilder.Builder(this).setTitle(target.getTitle()).setView(radar)
				.setPositiveButton(R.string.ok, null).create();
		dialog.setOnDismissListener(d -> OrientationSensor.getInstance().removeListener(turn));
		dialog.show();
	}

	/** Looks for waypoints of the overlays by name or description; the one picked is shown on the map. */
	public final void searchOverlays() {
		EditText query = new EditText(this);
		new AlertDialogBuilder.Builder(this).setTitle(R.string.qa_wpt_geo4).setView(query)
				.setPositiveButton(R.string.search, (dialog, which) -> {
					List<?> found = OverlayLayerManager.getInstance().searchWaypoints(query.getText().toString());
					if (found.isEmpty()) {
						safeToast(R.string.no_wpts, 3);
						return;
					}
					List<String> names = new ArrayList<>();
					for (Object w : found) names.add(((MapOverlayItem) w).getTitle());
					new ChoiceDialog2().show(this, (d, i) -> {
						MapOverlayItem w = (MapOverlayItem) found.get(i);
						if (mapController != null) mapController.moveTo(w.lat, w.lon);
					}, names, getString(R.string.qa_wpt_geo4));
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/** The rotation mode chosen (rotation_modes): none, compass, direction of travel, the map's own. */
	public int rotationMode;
	public final OrientationSensor.OrientationListener compassRotation = (azimuth, pitch, roll) -> {
		if (mapController != null) mapController.rotateTo(azimuth);
	};
	public final LocationListener2 courseRotation = event -> {
		if (mapController != null && event.location.hasBearing()) mapController.rotateTo(event.location.getBearing());
	};

	public final void setRotation(int mode) {
		rotationMode = mode;
		OrientationSensor.getInstance().removeListener(compassRotation);
		aplicacion.progressNotifier.unregister(LocationEvent.TYPE, courseRotation);
		if (mapController == null) return;
		mapController.setRotationMode(mode);
		mapController.setRotated(mode != 0);
		mapController.rotateTo(0);
		if (mode == 1) OrientationSensor.getInstance().addListener(compassRotation);
		if (mode == 2) aplicacion.progressNotifier.register(LocationEvent.TYPE, courseRotation);
	}

	/** Below this light (lux) the automatic night mode dims the screen. */
	public static final float NIGHT_LUX = 10f;
	public final SensorEventListener lightListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			boolean dark = event.values[0] < NIGHT_LUX;
			if (dark != aplicacion.config.xRequired) {
				aplicacion.config.xRequired = dark;
				applyNightMode();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/** The light sensor is listened to while the automatic night mode is on and the screen shown. */
	public final void followLight() {
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensors.unregisterListener(lightListener);
		Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (aplicacion.config.autoNightMode && !paused && light != null)
			sensors.registerListener(lightListener, light, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public final void applyScreenOn() {
		if (aplicacion.config.wavy) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** Asks for a scale (1:n) and zooms the map to it. */
	public final void askScale() {
		EditText scale = new EditText(this);
		scale.setInputType(InputType.TYPE_CLASS_NUMBER);
		scale.setHint(R.string.scale_hint);
		new AlertDialogBuilder.Builder(this).setTitle(R.string.textos_custom_z).setView(scale)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					try {
						// metres on the ground for one 1/160 inch of the screen
						double n = Double.parseDouble(scale.getText().toString());
						if (mapController != null && n > 0) mapController.zoomToScale(n * 0.0254 / 160);
					} catch (NumberFormatException e) {
						safeToast(R.string.error, 3);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/** The screen's own parts that follow it being shown: bars, light sensor, screen kept on, rotation. */
	public final void onScreenResume() {
		placeButtons();
		followLight();
		applyScreenOn();
		if (rotationMode != 0) setRotation(rotationMode);
	}

	public final void onScreenPause() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(lightListener);
		OrientationSensor.getInstance().removeListener(compassRotation);
		aplicacion.progressNotifier.unregister(LocationEvent.TYPE, courseRotation);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SpeechUtils.onPermissionResult(this, requestCode, grantResults);
	}

	/** Entries of tracks and routes: recording, stored tracks, statistics, following, multitracking. Returns whether it knew the id. */
	public boolean onTrackAction(int id) {
		AppConfig config = aplicacion.config;
		if (id == R.id.nav_start_rec2) {
			toggleRecording();
		} else if (id == R.id.nav_traks) {
			startActivityForResult(new Intent(this, ActivityTracks.class), REQUEST_TRACKS);
		} else if (id == R.id.nav_track_del) {
			confirm(R.string.clean_track, () -> {
				TrackLogger.getInstance().clearTrack();
				refreshMapView();
			});
		} else if (id == R.id.nav_track_stats) {
			startActivity(new Intent(this, ActivityStats.class).putExtra("mainTrack", true));
		} else if (id == R.id.nav_route_del) {
			confirm(R.string.clean_routes, () -> {
				RouteTracker.getInstance().clearRoutes();
				refreshMapView();
			});
		} else if (id == R.id.nav_route_stats) {
			Track route = RouteTracker.getInstance().getCurrentRoute();
			if (route != null) {
				aplicacion.putExtra("track_seg_stats", route);
				startActivity(new Intent(this, ActivityStats.class));
			}
		} else if (id == R.id.nav_multi) {
			// config.borderless tells whether multitracking runs (its start and stop set it)
			if (config.borderless) {
				aplicacion.serviceRegistry.stop(ServiceState.LoggerType.MULTITRACKING);
			} else {
				aplicacion.serviceRegistry.start(ServiceState.LoggerType.MULTITRACKING);
			}
		} else if (id == R.id.nav_alarm_mmt_cer) {
			MultiTrackLayer.getInstance().setLeaveAlarm(!MultiTrackLayer.getInstance().isLeaveAlarm());
		} else if (id == R.id.nav_alarm_mmt_lej) {
			MultiTrackLayer.getInstance().setEnterAlarm(!MultiTrackLayer.getInstance().isEnterAlarm());
		} else if (id == R.id.nav_search_route || id == R.id.nav_search_oruxx || id == R.id.nav_waymarked) {
			// a new route; "from the account" opens it on the account's online router (tool 1)
			openRoutePlanner(null, id == R.id.nav_search_oruxx ? 1 : -1);
		} else if (id == R.id.button_routeMeasure) {
			// the planner goes on from the end of the route shown, measuring what is added
			openRoutePlanner(RouteTracker.getInstance().getCurrentRoute(), -1);
		} else if (id == R.id.nav_crear_trackx) {
			// a track drawn by hand: the planner joining the tapped points with straight lines
			openRoutePlanner(null, -1);
			if (routePanel instanceof RoutePlanner) ((RoutePlanner) routePanel).selectRadio.setChecked(true);
		} else if (id == R.id.new_segment) {
			TrackLogger.getInstance().newSegment();
			safeToast(R.string.segment_added, 1);
		} else if (id == R.id.nav_rut_foll || id == R.id.nav_rut_ralarm || id == R.id.nav_rut_next || id == R.id.nav_rut_prev
				|| id == R.id.nav_rut_inv || id == R.id.nav_track_revert) {
			followRoute(id);
		} else if (id == R.id.mockgps) {
			// the current route replayed as the GPS positions; again: the replay stops
			Track route = RouteTracker.getInstance().getCurrentRoute();
			if (config.compact) {
				TrackLogger.getInstance().stopMockTracking();
			} else if (route == null) {
				safeToast(R.string.no_wpts_curr, 3);
			} else {
				TrackLogger.getInstance().startMockTrack(route.trackId, route.filePath);
			}
		} else if (id == R.id.nav_carga_r) {
			// a route file, as the file entry of the waypoints part loads it
			onNavAction(R.id.nav_carga_gpx);
		} else if (id == R.id.nav_tweak_routes || id == R.id.nav_tweak_track) {
			// the routes' or the recorded track's tree: visibility and removal of each part
			RouteListFragment tree = new RouteListFragment();
			Bundle args = new Bundle();
			args.putBoolean("routes", id == R.id.nav_tweak_routes);
			tree.setArguments(args);
			tree.show(getSupportFragmentManager(), "tweak_tracks");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Following the current route: on and off (stopping clears its alarms), the off-route alarm
	 * (which starts following), the next or previous waypoint of a waypoint navigation, the route
	 * turned round, and the recorded track followed back to its start.
	 */
	public final void followRoute(int id) {
		RouteTracker rt = RouteTracker.getInstance();
		Track route = rt.getCurrentRoute();
		if (id == R.id.nav_track_revert) {
			Track recorded = TrackLogger.getInstance().getCurrentTrack();
			Track back = recorded.trackId < 0 ? null : TrackDbHelper.loadTrack(recorded.trackId, true, true, false);
			if (back == null) {
				safeToast(R.string.error_backtrack, 3);
				return;
			}
			back.reverseTrack();
			rt.resetTracking();
			rt.activateRoute(back);
			rt.startTracking();
			if (!aplicacion.config.enlarged) toggleRecording();
		} else if (route == null) {
			safeToast(R.string.no_wpts_curr, 3);
		} else if (id == R.id.nav_rut_foll) {
			if (rt.tracking) {
				rt.deactivateDistanceWarning();
				rt.deactivateWaypointWarning();
				rt.resetTracking();
			} else {
				rt.resetTracking();
				rt.startTracking();
			}
		} else if (id == R.id.nav_rut_ralarm) {
			if (rt.distanceWarning) {
				rt.deactivateDistanceWarning();
			} else if (!rt.wptNav) {
				if (!rt.tracking) rt.startTracking();
				rt.activateDistanceWarning();
			}
		} else if (id == R.id.nav_rut_inv) {
			route.reverseTrack();
			rt.activateRoute(route);
			if (rt.serviceListener != null) rt.serviceListener.onRouteChanged(route);
		} else if (rt.wptNav) {
			List<MapOverlayItem> wpts = route.getMarkers();
			int i = wpts.indexOf(rt.getCurrentWaypoint()) + (id == R.id.nav_rut_next ? 1 : -1);
			if (i >= 0 && i < wpts.size()) {
				rt.navigateTo(wpts.get(i));
				rt.setCurrentWaypoint(wpts.get(i), i);
			}
		}
		refreshMapView();
	}

	/**
	 * The route planner in the bottom sheet, going on from extended when given, on the routing
	 * tool given (-1: the last one used). Taps on the map add its points (onMapTouch); the planned
	 * route comes back as message 6749.
	 */
	public final void openRoutePlanner(Track extended, int tool) {
		if (mapController == null || routePanel instanceof RoutePlanner) return;
		if (tool >= 0) PreferenceStore.getDefault().edit().putInt("_sp3_val", tool).apply();
		new RoutePlanner(this, mapController, new RouteOverlay(), (panel, done) -> onToolClosed(), extended)
				.show2(findViewById(R.id.mapViewHolder), R.layout.route_planner, 0);
	}

	/** Detects the taps on the map that the route planner takes as its points. */
	public GestureDetector plannerTaps;

	public final void onMapTouch(MotionEvent event) {
		if (!(routePanel instanceof MapItemListener)) return;
		if (plannerTaps == null) plannerTaps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!(routePanel instanceof MapItemListener) || mapController.getMapOverlay() == null) return false;
				int[] xy = mapController.projectPoints((int) e.getX(), (int) e.getY(), null);
				double[] ll = mapController.getMapOverlay().toLatLon(xy[0], xy[1], new double[2]);
				float alt = Geodesy.getInstance().altitudeAt(ll[0], ll[1]);
				((MapItemListener) routePanel).onPositionSet(null, ll[0], ll[1], alt > -9999f ? alt : 0f, xy, true);
				return true;
			}
		});
		plannerTaps.onTouchEvent(event);
	}

	public static final int REQUEST_TRACK_DATA = 7777;

	/** The track logger's answer to a stop: the saved track goes on to its properties or export; a failed save is told. */
	public final void onTrackMessage(Message msg) {
		if (destroyed || isFinishing()) return;
		if (msg.what == 268431361) {
			ExportUtils.checkTooShortTrack(this, TrackLogger.getInstance().getCurrentTrack(), this::refreshMapView, REQUEST_TRACK_DATA);
		} else if (msg.what == 268431362) {
			safeToast(R.string.error_no_log_create, 3);
		} else if (msg.what == 6749 && msg.arg1 == 0 && msg.obj instanceof Track) {
			// a route from the route planner: stored with the tracks and shown as the route
			TrackDbHelper.insertTrack((Track) msg.obj);
			RouteTracker.getInstance().activateRoute((Track) msg.obj);
		} else if (msg.what == 6749 && msg.obj instanceof String) {
			safeToast((String) msg.obj, 3);
		}
	}

	/** Entries of waypoints: creation, lists, searches, geocaches, files. Returns whether it knew the id. */
	public boolean onWaypointAction(int id) {
		AppConfig config = aplicacion.config;
		if (id == R.id.nav_wpts) {
			Location c = mapCenter();
			startActivityForResult(new Intent(this, ActivityWaypoints2.class).putExtra("lat", c.getLatitude()).putExtra("lon", c.getLongitude()),
					REQUEST_WAYPOINTS);
		} else if (id == R.id.nav_new_wpt) {
			Location c = mapCenter();
			startActivity(new Intent(this, ActivityWptCreation.class).putExtra("lat", c.getLatitude()).putExtra("lon", c.getLongitude()));
		} else if (id == R.id.nav_new_photo) {
			Location c = mapCenter();
			mediaRequest = MediaCaptureHelper.startPhotoCapture(this, REQUEST_PHOTO, c.getLatitude(), c.getLongitude(), (float) c.getAltitude(), null);
		} else if (id == R.id.nav_new_audio) {
			Location c = mapCenter();
			mediaRequest = MediaCaptureHelper.startVoiceRecording(this, REQUEST_AUDIO, c.getLatitude(), c.getLongitude(), (float) c.getAltitude());
		} else if (id == R.id.nav_wpts_track) {
			showWaypointsOf(TrackLogger.getInstance().getCurrentTrack());
		} else if (id == R.id.nav_wpts_ruta) {
			showWaypointsOf(RouteTracker.getInstance().getCurrentRoute());
		} else if (id == R.id.button_search) {
			onSearchRequested();
		} else if (id == R.id.button_search_osm) {
			showOnlineSearch(false);
		} else if (id == R.id.nav_caches) {
			Location c = mapCenter();
			startActivityForResult(new Intent(this, ActivityCaches.class).putExtra("lat", c.getLatitude()).putExtra("lon", c.getLongitude()),
					REQUEST_WAYPOINTS);
		} else if (id == R.id.button_cluster) {
			config.removable = !config.removable;
			refreshMapView();
		} else if (id == R.id.nav_hide_wpt_tk) {
			TrackLogger logger = TrackLogger.getInstance();
			logger.setMode(!logger.areWaypointsHidden(), logger.mode);
			refreshMapView();
		} else if (id == R.id.nav_hide_wpt_ov) {
			OverlayLayerManager.getInstance().toggleWaypoints();
			refreshMapView();
		} else if (id == R.id.nav_hide_wpt) {
			RouteOverlay routes = RouteTracker.getInstance().overlay;
			routes.waypointsHidden = !routes.waypointsHidden;
			refreshMapView();
		} else if (id == R.id.nav_wpts_name) {
			config.showWaypointNames = !config.showWaypointNames;
			OverlayLayerManager.getInstance().refresh();
			refreshMapView();
		} else if (id == R.id.button_search_mf) {
			// the points of interest of a Mapsforge file, around the centre and within the view
			Location c = mapCenter();
			double[] b = mapController == null ? new double[4] : mapController.getViewBounds();
			File poi = mapController == null ? null : mapController.getPoiFile();
			startActivityForResult(new Intent(this, ActivitySearchMapsforge.class).putExtra("lat", c.getLatitude()).putExtra("lon", c.getLongitude())
					.putExtra("minlat", b[0]).putExtra("maxlat", b[1]).putExtra("minlon", b[2]).putExtra("maxlon", b[3])
					.putExtra("mapsforge_file", poi == null ? null : poi.getAbsolutePath()), REQUEST_POIS);
		} else if (id == R.id.nav_carga_gpx) {
			FileUtils.chooseFile(this, config.tracksDir, REQUEST_ROUTE_FILE, TRACK_FILES, true);
		} else if (id == R.id.nav_overlay_load) {
			FileUtils.chooseFile(this, config.overlaysDir, REQUEST_OVERLAY_FILE, TRACK_FILES, true);
		} else if (id == R.id.nav_rut_nav) {
			// waypoint navigation along the current route, from its first waypoint; again: stops it
			RouteTracker rt = RouteTracker.getInstance();
			if (rt.wptNav || rt.geocaching) {
				rt.resetTracking();
			} else if (rt.getCurrentRoute() == null || rt.getCurrentRoute().getFirstMarker() == null) {
				safeToast(R.string.no_wpts_curr, 3);
			} else {
				rt.resetTracking();
				rt.startWaypointNav(rt.getCurrentRoute(), rt.getCurrentRoute().getFirstMarker());
			}
			refreshMapView();
		} else if (id == R.id.nav_rut_walarm) {
			// the waypoint alarm; with nothing followed yet it starts following the current route
			RouteTracker rt = RouteTracker.getInstance();
			if (rt.waypointWarning) {
				rt.deactivateWaypointWarning();
			} else if (rt.getCurrentRoute() == null) {
				safeToast(R.string.no_wpts_curr, 3);
			} else {
				if (!rt.tracking && !rt.wptNav && !rt.geocaching) rt.startTracking();
				rt.activateWaypointWarning();
			}
		} else {
			return false;
		}
		return true;
	}

	public static final int REQUEST_WAYPOINTS = 191;
	public static final int REQUEST_ROUTE_FILE = 192;
	public static final int REQUEST_OVERLAY_FILE = 193;
	public static final String TRACK_FILES = "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$";

	/** The stored waypoints a list returned: over the map, into the route, as a route, or as the target to go to. */
	public final void loadWaypoints(long[] ids, int resultCode, boolean asOverlay) {
		if (ids == null || ids.length == 0) return;
		List<Long> list = new ArrayList<>();
		for (long id : ids) list.add(id);
		ArrayList<MapOverlayItem> pois = TrackRepository.findTracks(list, false);
		if (pois.isEmpty()) return;
		RouteTracker rt = RouteTracker.getInstance();
		if (resultCode == 636 && asOverlay) {
			Track found = new TransientTrack();
			for (MapOverlayItem w : pois) found.addMarker(w, false, true);
			OverlayLayerManager.getInstance().addOverlay(found, true, true, true);
		} else if (resultCode == 636 || resultCode == 696) {
			rt.addWaypoints(pois);
		} else {
			// a route through the waypoints, in their order
			Track route = new Track();
			ArrayList<TrackPoint> points = new ArrayList<>();
			for (MapOverlayItem w : pois) {
				route.addMarker(w, false, true);
				points.add(new TrackPoint(w.longitude, w.latitude, w.altitude, 0L));
			}
			route.getCurrentSegment().setPointsWithLength(points);
			rt.activateRoute(route);
			if (resultCode == 575) goTo(route.getFirstMarker());
		}
		if (mapController != null) mapController.moveTo(pois.get(0).latitude, pois.get(0).longitude);
		refreshMapView();
	}

	/** Guidance to one point, with its arrival alarm. */
	public final void goTo(MapOverlayItem target) {
		RouteTracker rt = RouteTracker.getInstance();
		rt.resetTracking();
		rt.startGeocaching(target);
	}

	/**
	 * Loads picked files (paths, or content addresses with their names) as routes or as overlays;
	 * a web address is downloaded first (DownloadWorker TRACK or CAPA), which opens the file here.
	 */
	public final void loadFiles(List<String> paths, List<Uri> uris, List<String> names, boolean asOverlay) {
		aplicacion.getWorkerExecutor().submit(() -> {
			aplicacion.waitForStartup();
			List<Track> tracks = new ArrayList<>();
			if (paths != null) {
				for (String path : paths) tracks.addAll(TrackImporter.loadFromFilePath(path, null));
			}
			for (int i = 0; uris != null && i < uris.size(); i++) {
				Uri uri = uris.get(i);
				if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
					DownloadWorker.enqueue(uri.toString(), (asOverlay ? DownloadWorker.DownloadType.CAPA : DownloadWorker.DownloadType.TRACK).code,
							null, null, false);
				} else {
					tracks.addAll(TrackImporter.loadFromUri(uri, names.get(i), true, null, false));
				}
			}
			runOnUiThread(() -> showLoaded(tracks, asOverlay));
		});
	}

	public final void showLoaded(List<Track> tracks, boolean asOverlay) {
		if (tracks.isEmpty()) return;
		if (asOverlay) {
			OverlayLayerManager.getInstance().addOverlays(tracks, true);
		} else {
			RouteTracker.getInstance().addRoutes(tracks);
		}
		GeoPoint first = tracks.get(0).getFirstPoint();
		if (first != null && mapController != null) mapController.moveTo(first.latitude, first.longitude);
		refreshMapView();
	}

	/** Entries of map sources: the map selector, downloads, map creation. Returns whether it knew the id. */
	public boolean onSourceAction(int id) {
		AppConfig config = aplicacion.config;
		if (id == R.id.nav_maps) {
			showMapPicker(false);
		} else if (id == R.id.nav_dem_down) {
			// the elevation files' download page, as in the maps settings
			startActivity(new Intent(this, ActivityMapsforgeDown.class).putExtra("url",
					ServiceUrls.get("dem_down", "http://viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm")));
		} else if (id == R.id.button_mapcreator) {
			startMapCreator();
		} else if (id == R.id.button_mapas_curr) {
			showMapsHere();
		} else if (id == R.id.nav_route_map) {
			downloadRouteMap();
		} else if (id == R.id.nav_legend) {
			showLegend();
		} else if (id == R.id.mapsforge_tema) {
			chooseMapsforgeTheme();
		} else if (id == R.id.mapsforge_estilo) {
			showMapsforgeStyles();
		} else if (id == R.id.nav_add_shadows) {
			// hill shading of the Mapsforge maps ("relief on vector maps"), on or off
			config.nightMode = !config.nightMode;
			unnamed.PreferenceStore.editor(config.placeholder).putBoolean("relief_map_mf", config.nightMode).apply();
			redrawMapsforge();
		} else if (id == R.id.nav_add_slopes) {
			// the slopes, relief and aspect layers over the vector maps, on or off
			config.showSlopeLayer = !config.showSlopeLayer;
			unnamed.PreferenceStore.editor(config.placeholder).putBoolean("slopes_over", config.showSlopeLayer).apply();
		} else if (id == R.id.nav_add_relief) {
			config.showReliefLayer = !config.showReliefLayer;
			unnamed.PreferenceStore.editor(config.placeholder).putBoolean("relief_over", config.showReliefLayer).apply();
		} else if (id == R.id.nav_add_aspect) {
			config.showAspectLayer = !config.showAspectLayer;
			unnamed.PreferenceStore.editor(config.placeholder).putBoolean("aspect_over", config.showAspectLayer).apply();
		} else {
			return false;
		}
		return true;
	}

	/** The legend of the map shown (a web address or a file); a map with none opens the legends' list to set it. */
	public final void showLegend() {
		MapSource map = mapController == null ? null : mapController.getCurrentMap();
		map = map == null ? null : aplicacion.dataStore.findMap(map.getName());
		String legend = map == null ? null : map.getLegend();
		if (legend == null || legend.isEmpty()) {
			startActivity(new Intent(this, ActivityMapLegendsAdmin.class));
		} else {
			startActivity(new Intent(this, ActivityWebView.class).putExtra("url", legend.startsWith("/") ? "file://" + legend : legend));
		}
	}

	public static final int REQUEST_MF_STYLE = 9890;

	/** The render themes (built-in, then the themes folder's); the one picked draws the Mapsforge maps. */
	public final void chooseMapsforgeTheme() {
		unnamed.MapThemeManager.ThemeEntry[] themes = unnamed.MapThemeManager.getThemeList(true, true);
		List<String> names = new ArrayList<>();
		for (unnamed.MapThemeManager.ThemeEntry t : themes) names.add(t.name);
		new unnamed.ChoiceDialog2().show(this, (dialog, which) -> {
			unnamed.PreferenceStore.getDefault().edit().putString("mapsforge_style_theme", themes[which].path).apply();
			redrawMapsforge();
		}, names, getString(R.string.textos_botones50));
	}

	/** The styles and layers of the theme drawing the Mapsforge map shown (MapsforgeThemeSettings). */
	public final void showMapsforgeStyles() {
		MapSource map = mapController == null ? null : mapController.getCurrentMap();
		unnamed.MapsforgeTileProvider renderer = map == null ? null : map.getMapsforgeProvider();
		if (renderer == null || renderer.getTheme() == null) {
			safeToast(R.string.mf_no_styles, 1);
			return;
		}
		startActivityForResult(new Intent(this, MapsforgeThemeSettings.class).putExtra("renderthememenu", renderer.getTheme())
				.putExtra("map_theme", renderer.themeInfo), REQUEST_MF_STYLE);
	}

	/** The Mapsforge map shown is drawn again, with the theme, style and hill shading chosen now. */
	public final void redrawMapsforge() {
		MapSource map = mapController == null ? null : mapController.getCurrentMap();
		if (map == null || map.getKind() != MapSource.LayerKind.MAPSFORGE) return;
		map.resetRenderer();
		mapController.reloadTiles();
	}

	public static final int REQUEST_MAP_CREATOR = 9889;
	/** The first corner of the area of the map creator, or null. */
	public Location creatorCorner;

	/** The current map, when it is an online map (only those can be downloaded). */
	public final MapSource onlineMap() {
		MapSource map = mapController == null ? null : mapController.getCurrentMap();
		if (map == null || !MapLayerFactory.isOnline(map)) {
			safeToast(R.string.only_online, 1);
			return null;
		}
		return map;
	}

	/**
	 * The map creator: its panel over the map marks the map's centre as the first corner of the
	 * area, then the centre again as the opposite corner and opens the download of the area.
	 */
	public final void startMapCreator() {
		if (onlineMap() == null) return;
		ViewGroup sheet = findViewById(R.id.ts);
		sheet.removeAllViews();
		View panel = getLayoutInflater().inflate(R.layout.map_creator, sheet, false);
		sheet.addView(panel);
		creatorCorner = null;
		showHint(getString(R.string.qa_map_creator2_sum), true);
		panel.findViewById(R.id.Bt_add).setOnClickListener(v -> {
			Location corner = new Location(mapCenter());
			if (creatorCorner == null) {
				creatorCorner = corner;
				showHint(getString(R.string.src_corner), true);
				return;
			}
			MapSource map = onlineMap();
			if (map == null) return;
			if (corner.getLatitude() == creatorCorner.getLatitude() || corner.getLongitude() == creatorCorner.getLongitude()) {
				safeToast(R.string.nada_que_bajar, 1);
				return;
			}
			downloadArea(map, Math.max(corner.getLatitude(), creatorCorner.getLatitude()), Math.min(corner.getLongitude(), creatorCorner.getLongitude()),
					Math.min(corner.getLatitude(), creatorCorner.getLatitude()), Math.max(corner.getLongitude(), creatorCorner.getLongitude()));
			onToolClosed();
		});
		panel.findViewById(R.id.Bt_clear).setOnClickListener(v -> creatorCorner = null);
		panel.findViewById(R.id.Bt_del).setOnClickListener(v -> onToolClosed());
	}

	/** Opens the download of the map's tiles inside the area (north-west, south-east corners). */
	public final void downloadArea(MapSource map, double lat0, double lon0, double lat1, double lon1) {
		startActivityForResult(new Intent(this, ActivityMapDownloader.class).putExtra("mapa", map.getName())
				.putExtra("lat0", lat0).putExtra("lon0", lon0).putExtra("lat1", lat1).putExtra("lon1", lon1), REQUEST_MAP_CREATOR);
	}

	/** The download of the current online map around the route followed. */
	public final void downloadRouteMap() {
		Track route = RouteTracker.getInstance().getCurrentRoute();
		if (route == null || !route.hasPoints()) {
			safeToast(R.string.nada_que_bajar, 1);
			return;
		}
		MapSource map = onlineMap();
		if (map == null) return;
		double[] box = {-90, 180, 90, -180};
		route.visitPoints(new Track.PointVisitor() {
			@Override
			public void onSegmentStart(unnamed.TrackPoint p, unnamed.PolylineShape seg) {
			}

			@Override
			public void onPoint(unnamed.TrackPoint p, unnamed.PolylineShape seg) {
				box[0] = Math.max(box[0], p.latitude);
				box[1] = Math.min(box[1], p.longitude);
				box[2] = Math.min(box[2], p.latitude);
				box[3] = Math.max(box[3], p.longitude);
			}

			@Override
			public void onSegmentEnd(unnamed.PolylineShape seg) {
			}
		});
		downloadArea(map, box[0], box[1], box[2], box[3]);
	}

	/** The other maps that cover the map's centre; the one picked is shown. */
	public final void showMapsHere() {
		if (mapController == null) return;
		Location c = mapCenter();
		MapSource current = mapController.getCurrentMap();
		List<MapSource> here = new ArrayList<>();
		for (Object o : aplicacion.dataStore.getAllItems()) {
			if (!(o instanceof MapSource) || o == current) continue;
			MapSource m = (MapSource) o;
			if (m.levels.length > 0 && (current == null || !m.getName().equals(current.getName()))
					&& m.levels[m.levels.length - 1].contains(c.getLatitude(), c.getLongitude(), 0, 0)) here.add(m);
		}
		if (here.isEmpty()) {
			safeToast(R.string.no_mapas, 1);
			return;
		}
		List<String> names = new ArrayList<>();
		for (MapSource m : here) names.add(m.getDisplayName());
		new unnamed.ChoiceDialog2().show(this, (dialog, which) -> {
			MapSource m = here.get(which);
			mapController.switchMap(m, m.indexForZoom(mapController.getCurrentLevel().zoom), 1f, true, false, c);
		}, names, getString(R.string.options));
	}

	/** Entries of sensors and devices: GPS, ANT+, Bluetooth sensors, SOS. Returns whether it knew the id. */
	public boolean onSensorAction(int id) {
		AppConfig config = aplicacion.config;
		if (id == R.id.nav_start_gps2) {
			toggleGps();
		} else if (id == R.id.btgps) {
			// the external Bluetooth GPS of the settings, on or off
			if (config.floating) {
				LocationService.getInstance().stop();
				config.floating = false;
			} else if (!config.subtitle) {
				safeToast(R.string.bt_not_sel, 3);
			} else if (LocationService.getInstance().startExternal(config.tracking)) {
				config.floating = true;
			} else {
				safeToast(R.string.not_adapter, 3);
			}
		} else if (id == R.id.ant) {
			// config.checked tells whether the ANT+ sensors run (AntLogger keeps it; the entry's label follows it)
			if (config.checked) {
				aplicacion.serviceRegistry.stop(ServiceState.LoggerType.ANTLOGGER);
			} else {
				aplicacion.serviceRegistry.startAntSensors();
			}
		} else if (id == R.id.nav_hrm) {
			// the Bluetooth heart rate monitor: searched and connected, or stopped
			TaskIntentReceiver receiver = new TaskIntentReceiver();
			if (aplicacion.serviceRegistry.getServices().get(ServiceState.LoggerType.HEARTLOGGER.ordinal()) != null) {
				receiver.stopHeartLogger();
			} else {
				receiver.startHeartSearch();
			}
		} else if (id == R.id.nav_csc || id == R.id.nav_cycle) {
			// the Bluetooth speed and cadence sensors, or the power meter, of the settings: connected or stopped
			ServiceState.LoggerType type = id == R.id.nav_csc ? ServiceState.LoggerType.CADENCESPEED : ServiceState.LoggerType.CYCLE_POWER;
			if (aplicacion.serviceRegistry.getServices().get(type.ordinal()) != null) {
				aplicacion.serviceRegistry.stop(type);
			} else {
				aplicacion.serviceRegistry.start(type);
			}
		} else if (id == R.id.nav_tpms || id == R.id.nav_baro_temp) {
			// the Bluetooth tire sensors, or the Bluetooth barometer/thermometer, of the settings: started or stopped
			ServiceState.LoggerType type = id == R.id.nav_tpms ? ServiceState.LoggerType.TPMS : ServiceState.LoggerType.BARO_TEMP;
			if (aplicacion.serviceRegistry.getServices().get(type.ordinal()) != null) {
				aplicacion.serviceRegistry.stop(type);
			} else {
				aplicacion.serviceRegistry.start(type);
			}
		} else if (id == R.id.nav_vario) {
			// the variometer: vertical speed from the device's barometer
			VarioService vario = VarioService.getTrackingService();
			if (vario.running) {
				vario.stop();
			} else {
				vario.start();
				safeToast(vario.running ? R.string.started_vario : R.string.error_config_vario, vario.running ? 4 : 3);
			}
		} else if (id == R.id.baro_cal) {
			showBarometerCalibration();
		} else if (id == R.id.nav_ais) {
			// AIS and the marine values of the NMEA source of the settings (IP, Bluetooth or USB)
			GpsNmeaManager nmea = GpsNmeaManager.getInstance();
			if (nmea.started) {
				nmea.stop();
			} else {
				nmea.start3();
			}
		} else if (id == R.id.nav_wunderlinq) {
			// the app of the WunderLINQ handlebar controller
			if (!AppLauncher.launchApp(this, "com.blackboxembedded.WunderLINQ")) safeToast(R.string.not_installed, 3);
		} else if (id == R.id.nav_start_sos) {
			// the SOS messages, sent by the companion SOS app; until it has said that it can send
			// them, a tap asks it first (it answers a stop request with whether it can)
			if (sosSender.isRunning()) {
				sosSender.stop();
			} else {
				if (!config.sosAvailable) sosSender.stop();
				sosSender.start();
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The barometer set to the altitude the user knows (metres): the sea-level pressure that gives it
	 * is kept ("pstb") for the barometric altitudes.
	 */
	public final void showBarometerCalibration() {
		View v = View.inflate(this, R.layout.dialog_barometer, null);
		EditText altitude = v.findViewById(R.id.Et_alt_bar);
		new AlertDialogBuilder.Builder(this).setTitle(R.string.pref_gps_pstb).setView(v)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					BarometerSensor bar = BarometerSensor.getMySensorManager();
					try {
						bar.setCurrLat(Double.parseDouble(altitude.getText().toString()));
					} catch (NumberFormatException e) {
						safeToast(R.string.error_barometer, 3);
						return;
					}
					PrefManager.savePstb(bar.getPstb());
				})
				.setNegativeButton(R.string.cancel, null).create().show();
	}

	/** Entries of online services and search and rescue. Returns whether it knew the id. */
	public boolean onOnlineAction(int id) {
		AppConfig config = aplicacion.config;
		if (id == R.id.nav_sar) {
			// the searches; a search session started there comes back to the map
			startActivityForResult(new Intent(this, ActivitySarListManager.class), REQUEST_SAR);
		} else if (id == R.id.nav_mmt) {
			toggleLiveTracking(config.mapMyTracksEnabled, LiveTrackingService.getTrackingService(), R.string.start_livetracking, R.string.stop_livetracking);
		} else if (id == R.id.nav_okmap) {
			toggleLiveTracking(config.okmapEnabled && OkMapLiveTrackingService.capable(), OkMapLiveTrackingService.getTrackingService(),
					R.string.start_oklivetracking, R.string.stop_oklivetracking);
		} else if (id == R.id.nav_gpsgate) {
			toggleLiveTracking(config.gpsGateEnabled && GpsGateLiveTrackingService.capable(), GpsGateLiveTrackingService.getTrackingService(),
					R.string.start_livetracking, R.string.stop_livetracking);
		} else if (id == R.id.nav_weather) {
			// the hourly forecast at the centre of the map
			Location c = mapCenter();
			new OpenWeather().getForecast(c.getLatitude(), c.getLongitude(), (weather, error) -> runOnUiThread(() -> showForecast(weather, error, c)));
		} else {
			return false;
		}
		return true;
	}

	public static final int REQUEST_SAR = 2301;

	/** The forecast in the weather picker, or the service's error. */
	public final void showForecast(Weather weather, String error, Location at) {
		if (destroyed) return;
		if (weather == null) {
			safeToast(error, 3);
		} else {
			new WeatherPicker(this, weather, at.getLatitude(), at.getLongitude()).showDialog();
		}
	}

	/** Starts or stops a live tracking sender; one not set up in the integration settings says so. */
	public final void toggleLiveTracking(boolean configured, TrackingService sender, int startText, int stopText) {
		if (sender.running) {
			sender.stop();
			safeToast(stopText, 1);
		} else if (configured) {
			sender.start();
			safeToast(startText, 1);
		} else {
			safeToast(R.string.err_not_conf, 3);
		}
	}

	/** The SOS sender; its state lives in the config, and it outlives the screen. */
	public static final SmsTrackingController sosSender = new SmsTrackingController();

	/** An action asked for by a dialog of the screen (the track and overlay trees). */
	@Override
	public boolean onAction(int what, Object extra) {
		if (what == R.id.nav_move_map_direct && extra instanceof double[]) {
			double[] c = (double[]) extra;
			if (mapController != null) mapController.moveTo(c[0], c[1]);
		} else if (what == R.id.nav_route_del) {
			// the routes' tree has asked already
			RouteTracker.getInstance().clearRoutes();
			refreshMapView();
		} else {
			onNavAction(what);
		}
		updateStatusIcons();
		return true;
	}

	public static final int REQUEST_PHOTO = 6;
	public static final int REQUEST_AUDIO = 7;
	public static final int REQUEST_MAP = 3;
	public static final int REQUEST_TRACKS = 8;
	public static final int REQUEST_POIS = 9;
	/** The photo or voice note being taken for a new waypoint. */
	public MediaCaptureHelper.MediaRequest mediaRequest;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!onScreenResult(requestCode, resultCode, data) && !onTrackResult(requestCode, resultCode, data)
				&& !onWaypointResult(requestCode, resultCode, data) && !onSourceResult(requestCode, resultCode, data)
				&& !onSensorResult(requestCode, resultCode, data))
			onOnlineResult(requestCode, resultCode, data);
	}

	/** The main screen's own results. Each on*Result returns whether it knew the request. */
	public boolean onScreenResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SpeechUtils.REQUEST_SPEECH) {
			if (resultCode == RESULT_OK && data != null)
				SpeechUtils.handleSpeechResults(this, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
			return true;
		}
		return false;
	}

	/** Results of the screens of tracks and routes. */
	public boolean onTrackResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TRACKS) {
			if (data != null && (resultCode == 363 || resultCode == 364)) {
				// the stored track picked in the list, shown on the map as a route
				Track track = TrackDbHelper.loadTrack(data.getLongExtra(resultCode == 363 ? "track" : "route", -1), true, true, false);
				if (track != null) RouteTracker.getInstance().activateRoute(track);
				refreshMapView();
			}
			return true;
		}
		return false;
	}

	/** Results of the screens of waypoints: media notes, searches. */
	public boolean onWaypointResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PHOTO) {
			mediaRequest = MediaCaptureHelper.handlePhotoResult(mediaRequest, data, resultCode);
			refreshMapView();
		} else if (requestCode == REQUEST_AUDIO) {
			mediaRequest = MediaCaptureHelper.handleVoiceResult(mediaRequest, data, resultCode);
			refreshMapView();
		} else if (requestCode == REQUEST_POIS) {
			if (aplicacion.removeExtra("pois_data") instanceof Waypoint[] pois && pois.length > 0) {
				// the points a search found: added to the route being built, or shown over the map
				// until another overlay is added
				if (data != null && data.getBooleanExtra("in_route", false)) {
					RouteTracker.getInstance().addWaypoints(new ArrayList<>(Arrays.asList(pois)));
				} else {
					Track found = new TransientTrack();
					for (Waypoint w : pois) found.addMarker(w, false, true);
					OverlayLayerManager.getInstance().addOverlay(found, true, true, true);
				}
				refreshMapView();
			} else if (data != null && aplicacion.removeExtra("poi_data") instanceof Waypoint poi) {
				// one point's option: shown, or gone to (the point chosen for a new waypoint is stored already)
				if (data.getBooleanExtra("wpt_directto", false)) goTo(poi);
				if (mapController != null && !data.getBooleanExtra("wpt_create", false)) mapController.moveTo(poi.latitude, poi.longitude);
				refreshMapView();
			}
		} else if (requestCode == REQUEST_WAYPOINTS) {
			if (data != null && (resultCode == 636 || resultCode == 696)) {
				loadWaypoints(data.getLongArrayExtra("wpts"), resultCode, data.getBooleanExtra("asoverlay", false));
			} else if (data != null && (resultCode == 686 || resultCode == 575)) {
				loadWaypoints(data.getLongArrayExtra("ruta"), resultCode, false);
			}
		} else if (requestCode == REQUEST_ROUTE_FILE || requestCode == REQUEST_OVERLAY_FILE) {
			if (resultCode == RESULT_OK) {
				FileUtils.getSelectedFiles(data, (paths, uris, names) -> loadFiles(paths, uris, names, requestCode == REQUEST_OVERLAY_FILE));
			}
		} else {
			return false;
		}
		return true;
	}

	/** Results of the map selector and the screens of map sources. */
	public boolean onSourceResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MF_STYLE) {
			if (resultCode == RESULT_OK) redrawMapsforge();
			return true;
		}
		if (requestCode == REQUEST_MAP_CREATOR) {
			// the new map is read into the map list
			if (data != null && data.getBooleanExtra("newMap", false)) {
				aplicacion.mainExecutor.execute(() -> {
					unnamed.MapDatabase.getInstance().rebuild(false, true, new unnamed.LoadStatus.LoadResult());
					aplicacion.dataStore.reloadMaps();
				});
			}
			return true;
		}
		if (requestCode == REQUEST_MAP) {
			if (resultCode == 99 && data != null && mapController != null) {
				// the map chosen in the map selector
				MapSource map = aplicacion.dataStore.getMapByName(data.getStringExtra("mapaName"));
				if (map != null) mapController.switchMap(map, map.levels.length / 2, 1f, true, false, mapController.getLastLocation());
			}
			return true;
		}
		return false;
	}

	/** Results of the screens of sensors and devices. */
	public boolean onSensorResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Results of the screens of online services and search and rescue. */
	public boolean onOnlineResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SAR) {
			// the session started in the search's screen: the SAR controller runs it (that screen
			// starts it) and the map shows its areas and teams
			if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("sar_session") instanceof SarSession session) {
				if (!aplicacion.config.sarActive)
					aplicacion.serviceRegistry.startLogging(ServiceState.LoggerType.SAR, session, data.getBooleanExtra("asTeamSession", false));
				refreshMapView();
			}
			return true;
		}
		return false;
	}

	/** The title bar's menu: the settings, as the older main screen offered them. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != 0) return super.onOptionsItemSelected(item);
		onNavAction(R.id.button_herra);
		return true;
	}

	/** Opens a screen of the settings (an ActivityPreferencesXML2.TO_* action). */
	public final void openSettings(String screen) {
		startActivity(new Intent(this, ActivityPreferencesXML2.class).setAction(screen));
	}

	/** The centre of the map, or a blank position before the map is up. */
	public final Location mapCenter() {
		return mapController == null ? new Location("") : MapViewController.getCenterLocation(mapController);
	}

	public final void showWaypointsOf(Track track) {
		if (track == null) return;
		Location c = mapCenter();
		startActivity(new Intent(this, ActivityWaypoints2.class).putExtra("track", track.trackId)
				.putExtra("lat", c.getLatitude()).putExtra("lon", c.getLongitude()));
	}

	public final void confirm(int title, Runnable action) {
		new AlertDialogBuilder.Builder(this).setTitle(title)
				.setPositiveButton(R.string.yes, (dialog, which) -> action.run())
				.setNegativeButton(R.string.no, null).create().show();
	}

	/** GPS on or off (config.floating tells whether it runs). */
	public final void toggleGps() {
		AppConfig config = aplicacion.config;
		if (config.floating) {
			LocationService.getInstance().stop();
			config.floating = false;
		} else if (LocationService.getInstance().start()) {
			config.floating = true;
		} else {
			safeToast(R.string.error_gps_no_enabled, 3);
		}
	}

	/** Track recording on or off (config.enlarged tells whether it records). */
	public final void toggleRecording() {
		AppConfig config = aplicacion.config;
		if (config.enlarged) {
			TrackLogger.getInstance().stopLogging(1, handler, false);
			config.enlarged = false;
		} else if (TrackLogger.getInstance().startRecording(config.subtitle, 0) == 0) {
			config.enlarged = true;
			config.floating = true;
		} else {
			safeToast(R.string.error_gps_no_enabled, 3);
		}
	}

	/** Night mode dims the screen to the night level of the settings (a percentage). */
	public final void applyNightMode() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = aplicacion.config.xRequired ? aplicacion.config.nightLevel / 100f : -1f;
		getWindow().setAttributes(lp);
	}

	/** Immersive mode hides the status and navigation bars. */
	public final void applyImmersive() {
		View decor = getWindow().getDecorView();
		decor.setSystemUiVisibility(aplicacion.config.fillEnabled ? 5894 : 0);
	}

	/** The status icons: GPS, recording, services and sensors on, hidden layers, scroll mode, tile lock. */
	public final void updateStatusIcons() {
		if (destroyed) return;
		statusIcons.updateIcons(hintVisible, mapController != null && mapController.getZoom() != 0,
				mapController != null && mapController.currentMap != null && mapController.currentMap.gridVisible, false, false,
				HttpMapSource.isLocked(), false);
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if (mapController != null) mapController.resume();
		onScreenResume();
		updateDashboard();
		updateStatusIcons();
	}

	@Override
	public void onPause() {
		paused = true;
		onScreenPause();
		if (mapController != null) mapController.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		aplicacion.progressNotifier.unsubscribe(StateEvent.TOPIC, stateListener);
		aplicacion.progressNotifier.unregister(LocationEvent.TYPE, gpsListener);
		if (cursor != null) cursor.setDrawing(false);
		AppFonts.recycle(dashWidgets);
		if (mapController != null) mapController.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (routePanel != null) routePanel.accept(isLandscape() ? 2 : 1);
	}

	/** A hardware key: the map action the key map gives it (ActivityKeyMapManager), run as a drawer entry. */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		ButtonActions keys = new ButtonActions(new ButtonActions.MapLayerListener() {
			@Override
			public void followGps(View v) {
				// leaving scroll mode centres the map on the GPS position again
				if (hintVisible) onNavAction(R.id.button_scroll);
			}

			@Override
			public boolean runAction(int viewId) {
				onNavAction(viewId);
				updateStatusIcons();
				return true;
			}
		});
		return keys.handleKey(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void manageHandlerMessage(Message msg) {
		onTrackMessage(msg);
		refreshMapView();
	}

	public Handler getHandler() {
		return handler;
	}

	public MapViewController getMapController() {
		return mapController;
	}

	public MapViewController getMapView() {
		return mapController;
	}

	public MapViewController getMapManager() {
		return mapController;
	}

	/** Height of the bar over the map, which the top sheets keep clear of. */
	public int getCursorMode() {
		View bar = findViewById(R.id.ts);
		return bar == null ? 0 : bar.getTop();
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void registerRoutePanel(IntCallback panel) {
		routePanel = panel;
	}

	public void removeListener(Object panel) {
		if (routePanel == panel) routePanel = null;
	}

	public void refreshMapView() {
		if (mapController != null) mapController.redrawMap();
	}

	public void hideProgressDialog(Object ignored) {
		dismissProgressDialog();
	}

	public void onToolClosed() {
		routePanel = null;
		activeTool = null;
		((ViewGroup) findViewById(R.id.ts)).removeAllViews();
		updateToolState();
	}

	public void updateToolState() {
		supportInvalidateOptionsMenu();
	}

	public void showHint(String text, boolean autoHide) {
		hintView.setText(text);
		hintView.setVisibility(View.VISIBLE);
		hintVisible = true;
		if (autoHide) scheduleHintHide(true);
	}

	public void scheduleHintHide(boolean later) {
		handler.removeCallbacks(hideHint);
		if (later) {
			handler.postDelayed(hideHint, HINT_DELAY);
		} else {
			hideHint();
		}
	}

	public final void hideHint() {
		hintView.setVisibility(View.GONE);
		hintVisible = false;
	}

	public void showMapPicker(boolean forRoute) {
		startActivityForResult(new Intent(this, ActivityMapSelector3.class).putExtra("route", forRoute), REQUEST_MAP);
	}

	public void showWaypointPicker(boolean forRoute, boolean single) {
		startActivity(new Intent(this, ActivityWaypoints2.class).putExtra("route", forRoute).putExtra("single", single));
	}

	public void showOnlineSearch(boolean forRoute) {
		Location c = mapCenter();
		startActivityForResult(new Intent(this, ActivityPoiSearch.class).putExtra("route", forRoute).putExtra("lat", c.getLatitude())
				.putExtra("lon", c.getLongitude()).putExtra("bbox", mapController == null ? null : mapController.getViewBounds()), REQUEST_POIS);
	}

	public void showRouteDialog(Track track) {
		startActivity(new Intent(this, ActivityRouteCreation.class).putExtra("track_id", track.trackId));
	}
}
