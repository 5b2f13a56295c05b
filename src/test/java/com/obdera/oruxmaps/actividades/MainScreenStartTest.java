/*
 * Drives the main map screen through its start-up paths under Robolectric: first run, files and
 * wake-ups sent to it, GPS fixes while recording, choosing an online map and the maps-folder
 * observer. Each test starts the screen through start, which keeps at most one controller alive
 * and tears down the previous one; close does the same after each test. Tests share the
 * application singleton and its preferences, so a test puts back what it changes, such as the tile
 * server preference and the GPS and recording toggles. waitFor is the common way to wait for work
 * that finishes off the main thread.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.wearable.WearableMobileListenerService;
import com.obdera.oruxmapsbeta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.TileServer;
import unnamed.AlertDialog2;
import unnamed.AppFonts;
import unnamed.DataRegistry;
import unnamed.MapSource;
import unnamed.OnlineMapsFragment;
import unnamed.OverlayLayerManager;
import unnamed.PreferenceStore;
import unnamed.RouteTracker;
import unnamed.TileUrlFactory;

/** The main screen's start: first run, the files and wake-ups sent to it, live values, online maps, the maps folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStartTest {

	private final Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
	private ActivityController<ActivityMap2> screen;

	/**
	 * Waits for application start-up first, so config and data stores are ready before the screen
	 * reads them. setup() runs create, start and resume, and idling the main looper then runs
	 * whatever those callbacks posted.
	 */
	private ActivityMap2 start(Intent intent) {
		app.waitForStartup();
		if (screen != null) screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(ActivityMap2.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	@After
	public void close() {
		if (screen != null) screen.pause().stop().destroy();
	}

	/**
	 * Polls every 50 ms for up to 10 seconds, idling the main looper on each turn so posted
	 * callbacks can run. If the condition is still false at the deadline, the final assert fails
	 * the test instead of hanging it.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Altitude is chosen from latitude: 40.4 gives 500 and 40.401 gives 520, because the cut-off
	 * is 40.4005. Speed is fixed at 10 m/s, so the expected display is 36.0 at 3.6 per m/s.
	 */
	private Location fix(double lat, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-3.7);
		l.setAltitude(lat > 40.4005 ? 520 : 500);
		l.setSpeed(10);
		l.setAccuracy(5);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private LocationManager gpsOn() {
		// The permission must be granted before the provider is enabled and the screen starts, or
		// the screen cannot request fixes. The manager is returned so tests can feed fixes through
		// its shadow.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	@Test
	public void aFirstRunGoesThroughAboutUntilItsStepsAreDone() {
		// The test needs rounded to be true before any start. It is the flag that sends the first
		// start to the about screen.
		assertTrue("a fresh install", app.config.rounded);
		ActivityMap2 main = start(null);
		Intent about = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityAcercade.class.getName(), about.getComponent().getClassName());
		// The about activity is built from the intent the main screen started, so it receives the
		// same extras.
		Robolectric.buildActivity(ActivityAcercade.class, about).setup();
		ShadowLooper.idleMainLooper();
		// the warning of the first-run steps, accepted
		((AlertDialog2) ShadowDialog.getLatestDialog()).confirmButton.performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the dialog must write the marker as false; the default of true is what a
		// missing marker would read as.
		assertFalse(app.getSharedPreferences("Ft", Context.MODE_PRIVATE).getBoolean("first_time11.0.2d", true));

		// the next start reads the marker: no first run
		app.config.rounded = true;
		// loadAppInfo re-reads the marker, so rounded resets to false even though it was just set
		// to true.
		app.loadAppInfo();
		assertFalse(app.config.rounded);
		main = start(null);
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void filesSentToTheScreenAreLoadedAsRouteOrOverlayAndAWakeUpShowsIt() throws Exception {
		File gpx = new File(app.getCacheDir(), "sent.gpx");
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<trk><name>Sent walk</name><trkseg><trkpt lat=\"42.0\" lon=\"-3.0\"/><trkpt lat=\"42.01\" lon=\"-3.0\"/>"
				+ "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		// Cleared so that a non-null current route can only come from the sent file.
		RouteTracker.getInstance().clearRoutes();
		ActivityMap2 main = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx), app, ActivityMap2.class));
		waitFor(() -> RouteTracker.getInstance().getCurrentRoute() != null);
		// 42.01 is the second track point, which shows the whole segment was read.
		assertEquals(42.01, RouteTracker.getInstance().getCurrentRoute().getLastPoint().lat, 1e-9);

		// the search and rescue screen's KMZ: an overlay (a file address: under this JVM Robolectric can't
		// close the stream of a file provider's address)
		File kmz = new File(app.getCacheDir(), "zone.kmz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Zone</name><LineString>"
					+ "<coordinates>-3.0,42.0 -3.1,42.1</coordinates></LineString></Placemark></Document></kml>").getBytes(StandardCharsets.UTF_8));
		}
		// Counted before the send, because other tests in this JVM may have added overlays.
		int overlays = OverlayLayerManager.getInstance().overlays.size();
		screen.newIntent(new Intent("com.oruxmaps.LOAD_FILE").putExtra("overlay", true)
				.setDataAndType(Uri.fromFile(kmz), "application/vnd.google-earth.kmz"));
		waitFor(() -> OverlayLayerManager.getInstance().overlays.size() == overlays + 1);

		// a file that is gone loads nothing; the wake-up shows the screen over the lock screen
		screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getCacheDir(), "gone.gpx"))).putExtra("overlay", true));
		// The extra key is spelled "weakup" here; this is the key the screen reacts to.
		screen.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("weakup", true));
		// There is nothing to poll for when a load is expected not to happen. A fixed pause gives
		// a mistaken load of the missing file time to show up in the count.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(overlays + 1, OverlayLayerManager.getInstance().overlays.size());
		int flags = main.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0 && (flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
	}

	@Test
	public void gpsFixesAndTheTrackRecordedShowTheirValuesInTheDrawerAndTheDashboard() {
		// The saved order makes speed dashboard child 0 and distance child 1, as checked below.
		AppFonts.saveOrder(Arrays.asList(DataRegistry.DataKeys.VELOCIDAD, DataRegistry.DataKeys.DISTANCIA_RECORRIDA));
		AppFonts.applyChanges();
		LocationManager lm = gpsOn();
		ActivityMap2 main = start(null);
		main.toggleGps();
		main.toggleRecording();
		long t = System.currentTimeMillis();
		Shadows.shadowOf(lm).simulateLocation(fix(40.4, t));
		// Idling two seconds lets the first fix be recorded before the second arrives 20 seconds
		// later in fix time.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Shadows.shadowOf(lm).simulateLocation(fix(40.401, t + 20000));
		ShadowLooper.idleMainLooper();
		main.drawer.openDrawer(GravityCompat.END, false);
		ShadowLooper.idleMainLooper();
		View drawer = main.findViewById(R.id.right_drawer);
		String shown = "";
		// The drawer cells are read row by row: altitude 520, speed 36.0, elapsed 0:00:20, then
		// distance. 0.001 degrees of latitude is about 111 m, which shows as 0.11.
		for (int row : new int[]{R.id.row1, R.id.row2}) {
			for (int col : new int[]{R.id.col1, R.id.col2}) {
				shown += ((TextView) drawer.findViewById(row).findViewById(col).findViewById(R.id.tv_down)).getText() + "|";
			}
		}
		String m = app.config.altitudeUnit, d = app.config.distanceUnit;
		assertEquals("520" + m + "|36.0" + app.config.speedUnit + "|0:00:20|0.11" + d + "|", shown);
		// the dashboard: speed then distance, as their order was saved
		ViewGroup dash = main.findViewById(R.id.dashboard);
		assertEquals("36.0", ((TextView) dash.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		assertEquals("0.11", ((TextView) dash.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
		// Recording and GPS are toggled back, in reverse order, so they do not carry into later
		// tests that share the application.
		main.toggleRecording();
		main.toggleGps();
	}

	@Test
	public void anOnlineMapOfTheSourcesFilesShowsItsTilesOnTheMainScreen() throws Exception {
		TileServer server = new TileServer();
		server.start();
		try {
			// Points tile URLs at the local server. The finally block removes the preference
			// again.
			PreferenceStore.getDefault().edit().putString(TileUrlFactory.SERVER_PREF, server.url()).commit();
			// a map provider's folder taken in, and one taken in that is gone
			File provider = new File(ActivityProveedoresMapas.providersDir(), "valleyprov");
			provider.mkdirs();
			Files.write(new File(provider, "onlinemapsources.xml").toPath(), ("<onlinemapsources><onlinemapsource uid=\"7\"><name>Valley</name>"
					+ "<url>https://tiles.valley.example/{$z}/{$x}/{$y}.png</url><minzoom>2</minzoom><maxzoom>15</maxzoom>"
					+ "</onlinemapsource></onlinemapsources>").getBytes(StandardCharsets.UTF_8));
			// Lists two folders: "gone" has no folder on disk and "valleyprov" does. The reload
			// must skip the first and still load the second.
			PreferenceStore.get().edit().putString("__incorporados", "gone;valleyprov").commit();
			app.dataStore.getOnlineMapSources().reload();

			ActivityMap2 main = start(null);
			// The map action opens the selector for a result; that request is taken from the
			// shadow and built as a real activity.
			main.onNavAction(R.id.nav_maps);
			ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
			ActivityMapSelector3 selector = Robolectric.buildActivity(ActivityMapSelector3.class, request.intent).setup().get();
			ShadowLooper.idleMainLooper();
			OnlineMapsFragment page = null;
			for (Fragment f : selector.getSupportFragmentManager().getFragments()) {
				if (f instanceof OnlineMapsFragment) page = (OnlineMapsFragment) f;
			}
			MapSource valley = null;
			StringBuilder names = new StringBuilder();
			for (Object row : page.listItems()) {
				names.append(((MapSource) row).getName()).append(';');
				if ("Valley".equals(((MapSource) row).getName())) valley = (MapSource) row;
			}
			// Valley must be listed directly after OpenStreetMap, which shows the provider's
			// source was added despite the missing entry.
			assertTrue(names.toString(), names.toString().contains("OpenStreetMap;Valley;"));
			page.selectMap(valley);
			// Passes the selector's result code and intent back to the main screen, as the system
			// would when the selector finishes.
			Shadows.shadowOf(main).receiveResult(request.intent, Shadows.shadowOf(selector).getResultCode(), Shadows.shadowOf(selector).getResultIntent());
			ShadowLooper.idleMainLooper();
			assertEquals("Valley", main.getMapController().getCurrentMap().getName());

			// the map view draws the tiles the stand-in server sent (red is the tile's zoom)
			View root = main.getWindow().getDecorView();
			// The decor view is given a fixed 480 by 800 size so that drawing it yields map pixels
			// at a known point.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap shown = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			int zoom = main.getMapController().getCurrentLevel().zoom;
			// Redraws on every poll because tiles arrive asynchronously. The sampled pixel matches
			// only once a tile for the current zoom has been drawn.
			waitFor(() -> {
				root.draw(new Canvas(shown));
				return Color.red(shown.getPixel(100, 300)) == zoom;
			});
			assertTrue(server.served.get() > 0);
		} finally {
			server.stop();
			PreferenceStore.getDefault().edit().remove(TileUrlFactory.SERVER_PREF).commit();
		}
	}

	@Test
	public void aMapFileCopiedIntoTheMapsFolderJoinsTheMapsAndLeavesThemDeleted() {
		// Waited for so that mapsDir is set before the file is created in it.
		app.waitForStartup();
		File file = new File(app.config.mapsDir, "copied.mbtiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		// The metadata gives name, format, zoom range 5 to 7 and bounds. The name is what findMap
		// searches by.
		for (String[] m : new String[][]{{"name", "Copied"}, {"format", "png"}, {"minzoom", "5"}, {"maxzoom", "7"}, {"bounds", "-4.0,40.0,-3.0,41.0"}}) {
			ContentValues row = new ContentValues();
			row.put("name", m[0]);
			row.put("value", m[1]);
			db.insert("metadata", null, row);
		}
		db.close();
		// The observer is called directly with the event a finished copy produces, so the map is
		// added synchronously and can be checked at once.
		app.periodicMaintainerObserver.onEvent(FileObserver.CLOSE_WRITE, file.getName());
		assertNotNull(app.dataStore.findMap("Copied"));
		// and deleted, it leaves them
		assertTrue(file.delete());
		app.periodicMaintainerObserver.onEvent(FileObserver.DELETE, file.getName());
		assertNull(app.dataStore.findMap("Copied"));
	}

	@Test
	public void recordingChangesTheWidgetAndTheWatchServiceStartsWithTheScreen() {
		// Installing this package makes the screen start the watch listener service on start-up.
		PackageInfo watch = new PackageInfo();
		watch.packageName = "com.google.android.wearable.app";
		Shadows.shadowOf(app.getPackageManager()).installPackage(watch);
		// The widget is created before the screen starts, so the screen's updates reach this view.
		int widget = Shadows.shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
		gpsOn();
		ActivityMap2 main = start(null);
		assertEquals(WearableMobileListenerService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
		TextView text = Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_text);
		main.toggleRecording();
		// While recording, the widget shows the pause label; stopping brings back the record
		// label.
		assertEquals(app.getString(R.string.qa_trk_pause), text.getText().toString());
		main.toggleRecording();
		assertEquals(app.getString(R.string.qa_trk_rec), text.getText().toString());
		// GPS was turned on by the screen's own toggle state, so it is toggled off to leave later
		// tests unaffected.
		main.toggleGps();
	}
}
