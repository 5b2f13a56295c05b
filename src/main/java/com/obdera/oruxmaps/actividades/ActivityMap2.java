package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.AllowChildInterceptTouchEventDrawerLayout;
import com.obdera.oruxmaps.misviews.MapViewport;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.NavMenu;
import unnamed.NavigationMenu;
import unnamed.ProgressMessage;
import unnamed.ProgressMessageListener;
import unnamed.StatsPanel;
import unnamed.Track;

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
	public boolean hintVisible;
	public final Handler handler = new ActivityHandler(this);
	public final List<Integer> drawerIds = new ArrayList<>();
	public final Runnable hideHint = this::hideHint;
	public final ProgressMessageListener progressListener = this::onProgressEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map2);
		drawer = findViewById(R.id.drawer_layout);
		hintView = findViewById(R.id.tv_hint);
		navigationMenu = new NavigationMenu(this);
		statsPanel = new StatsPanel(this);
		statsPanel.createView(getLayoutInflater(), findViewById(R.id.right_drawer));
		drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View view) {
				if (view.getId() == R.id.right_drawer) {
					statsPanel.attach(drawer);
				} else {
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
		fillDrawer();

		if (aplicacion.isStarted()) {
			initMap();
		} else {
			// the start-up steps are shown until the app has started
			aplicacion.progressNotifier.register(ProgressMessage.TYPE, progressListener);
			showHint(getString(R.string.ini_services), false);
			aplicacion.getMainExecutor().execute(() -> {
				aplicacion.waitForStartup();
				runOnUiThread(this::onAppStarted);
			});
		}
	}

	public final void onAppStarted() {
		aplicacion.progressNotifier.unregister(ProgressMessage.TYPE, progressListener);
		if (destroyed) return;
		initMap();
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
		listenToGestures((View) primary);
		if (!paused) mapController.resume();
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
				float zoom = mapController.getZoom();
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
			pinch.onTouchEvent(event);
			if (!pinch.isInProgress()) gestures.onTouchEvent(event);
			return true;
		});
	}

	/** The drawer lists each available entry of the navigation menu, then its sub-entries. */
	public final void fillDrawer() {
		drawerIds.clear();
		List<String> titles = new ArrayList<>();
		for (NavMenu.NavMenuItem item : navigationMenu.items) {
			if (!item.isAvailable()) continue;
			item.update();
			drawerIds.add(item.actionId);
			titles.add(getString(item.title));
			for (NavMenu.NavSubItem sub : item.subItems) {
				if (!sub.enabled) continue;
				drawerIds.add(sub.id);
				titles.add("    " + getString(sub.title));
			}
		}
		ListView list = findViewById(R.id.nav_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	public final void onDrawerItem(int position) {
		if (position < 0 || position >= drawerIds.size()) return;
		drawer.closeDrawer(Gravity.START);
		onNavAction(drawerIds.get(position));
	}

	/** Carries out a drawer entry. */
	public void onNavAction(int id) {
		if (id == R.id.nav_wpts) {
			startActivity(new Intent(this, ActivityWaypoints2.class));
		} else if (id == R.id.nav_maps) {
			showMapPicker(false);
		} else if (id == R.id.nav_conf_gps || id == R.id.nav_conf_maps || id == R.id.nav_conf_tracks || id == R.id.nav_conf_wpts) {
			startActivity(new Intent(this, com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2.class));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if (mapController != null) mapController.resume();
	}

	@Override
	public void onPause() {
		paused = true;
		if (mapController != null) mapController.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (routePanel != null) routePanel.accept(isLandscape() ? 2 : 1);
	}

	@Override
	public void manageHandlerMessage(Message msg) {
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
		startActivity(new Intent(this, ActivityMapSelector3.class).putExtra("route", forRoute));
	}

	public void showWaypointPicker(boolean forRoute, boolean single) {
		startActivity(new Intent(this, ActivityWaypoints2.class).putExtra("route", forRoute).putExtra("single", single));
	}

	public void showOnlineSearch(boolean forRoute) {
		startActivity(new Intent(this, ActivityPoiSearch.class).putExtra("route", forRoute));
	}

	public void showRouteDialog(Track track) {
		aplicacion.putExtra("track_to_edit", track);
		startActivity(new Intent(this, ActivityRouteCreation.class));
	}
}
