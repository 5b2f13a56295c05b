/*
 * Robolectric tests that drive three screens end to end: the custom grid opened from the units
 * settings, the Mapsforge POI category tree, and the Mapsforge search results list. Each test
 * builds activities from the intents the previous screen started, runs the main looper so that
 * posted work finishes, then checks saved preferences, result extras or shown text. All tests
 * share the application object and its preference store, so the grid test clears "cust_grid"
 * before and after it runs, and the altitude test puts back every config field it changes in a
 * finally block.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.actividades.preferences.FragmentPreferencesUnits;
import com.obdera.oruxmapsbeta.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import unnamed.CoordinateSystem;
import unnamed.DatumRegistry;
import unnamed.GridParser;
import unnamed.PreferenceStore;

/** Screens of the map sources reached from the settings and the Mapsforge search. */
@RunWith(RobolectricTestRunner.class)
public class MapSourceScreensTest {

	/**
	 * A new directory for each test, deleted afterwards; it holds the POI database written below.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Aplicacion app;

	@Before
	public void start() {
		// Startup must finish before config and the preference store are read; idling the main
		// looper then runs whatever startup posted to it.
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fails with a ClassCastException if the view with that id is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	// ---------------------------------------------------------------- custom grid

	@Test
	public void customGridSetFromUnitsSettingsIsSavedAndReadBack() {
		// Any grid left by an earlier run is removed, so the screen opens with no saved grid and
		// the saved string checked below comes only from this test.
		PreferenceStore.getPreferences(app.config.placeholder).edit().remove("cust_grid").commit();
		// The TO_UNITS action makes the settings activity open on the units page.
		ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
				new Intent(ActivityPreferencesXML2.TO_UNITS)).setup().get();
		// Lets the fragment transaction commit; without this, findFragmentById can return null.
		ShadowLooper.idleMainLooper();
		FragmentPreferencesUnits units = (FragmentPreferencesUnits) settings.getSupportFragmentManager()
				.findFragmentById(R.id.content2);
		Preference entry = units.findPreference("units_custom_grid");
		entry.performClick();
		// The intent recorded by the click is kept, and it builds the grid screen twice: once to
		// edit and once to check what it reloads.
		Intent started = Shadows.shadowOf(settings).getNextStartedActivity();
		assertEquals(ActivityCustomGrid.class.getName(), started.getComponent().getClassName());

		ActivityCustomGrid grid = Robolectric.buildActivity(ActivityCustomGrid.class, started).setup().get();
		// Choosing the custom option shows the custom fields and hides the EPSG ones, as the next
		// two asserts require.
		grid.findViewById(R.id.cb_custom).performClick();
		assertEquals(View.VISIBLE, grid.findViewById(R.id.ll_custom).getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.ll_epsg).getVisibility());
		// Index 5 of the projection list is the one the saved string names, Transverse Mercator.
		grid.datumSpinner.setSelection(2);
		grid.projectionSpinner.setSelection(5);
		type(grid, R.id.et_origin_lat, "0");
		type(grid, R.id.et_origin_lon, "-3");
		type(grid, R.id.et_k_factor, "0.9996");
		type(grid, R.id.et_false_x, "500000");
		// Menu item id 0 is the save action here; it writes the preference and finishes the
		// screen.
		grid.onOptionsItemSelected(new RoboMenuItem(0));
		assertTrue(grid.isFinishing());

		CoordinateSystem datum = DatumRegistry.getDatums()[2];
		String saved = PreferenceStore.getPreferences(app.config.placeholder).getString("cust_grid", null);
		// Order of the saved value: datum as "name:description", then the projection, then the
		// numbers in field order. The typed values appear as 0, -3, 0.9996 and 500000, and the
		// fields left empty are saved as 0.
		assertEquals(datum.name + ":" + datum.description + ";Transverse Mercator;0;-3;0;0;0.9996;500000;0", saved);
		// the settings loader reads the grid's datum back from it
		assertSame(datum, GridParser.parse(saved)[0]);

		// opened again, the screen shows the saved grid
		ActivityCustomGrid again = Robolectric.buildActivity(ActivityCustomGrid.class, started).setup().get();
		// The saved grid is reloaded from the preference, so the custom option is checked again
		// and the typed fields are filled back in.
		assertTrue(((RadioButton) again.findViewById(R.id.cb_custom)).isChecked());
		assertEquals("Transverse Mercator", again.projectionSpinner.getSelectedText());
		assertEquals(datum.name + ":" + datum.description, again.datumSpinner.getSelectedText());
		assertEquals("-3", ((TextView) again.findViewById(R.id.et_origin_lon)).getText().toString());
		assertEquals("500000", ((TextView) again.findViewById(R.id.et_false_x)).getText().toString());
		// Removes the grid so that later tests start without it.
		PreferenceStore.getPreferences(app.config.placeholder).edit().remove("cust_grid").commit();
	}

	// ---------------------------------------------------------------- Mapsforge POI categories

	/** A Mapsforge POI file with the categories root > {Food > {Cafe, Restaurant}, Shops}. */
	private static File writePoiFile(File file) {
		// Three tables: categories form a tree through the parent column, with the root at id 0
		// and a NULL parent.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE poi_categories (id INTEGER PRIMARY KEY, name TEXT, parent INTEGER)");
		db.execSQL("CREATE TABLE poi_index (id INTEGER PRIMARY KEY, lat_min REAL, lat_max REAL, lon_min REAL, lon_max REAL)");
		db.execSQL("CREATE TABLE poi_data (id INTEGER PRIMARY KEY, data TEXT, category INTEGER)");
		db.execSQL("INSERT INTO poi_categories VALUES (0, 'root', NULL), (1, 'Food', 0), (2, 'Cafe', 1), (3, 'Restaurant', 1), (4, 'Shops', 0)");
		// The single POI sits at 42.88, -8.54, inside the bounding box the test passes (lat 42 to
		// 43, lon -9 to -8), and its category is 2, Cafe.
		db.execSQL("INSERT INTO poi_index VALUES (1, 42.88, 42.88, -8.54, -8.54)");
		db.execSQL("INSERT INTO poi_data VALUES (1, 'name=Central', 2)");
		db.close();
		return file;
	}

	@Test
	public void poiCategoriesOfTheFileArePickedForTheSearch() throws Exception {
		File poi = writePoiFile(folder.newFile("galicia.poi"));
		// the extras ActivitySearchMapsforge.openSearchForm passes
		Intent intent = new Intent(app, ActivityMapsforgeTree.class)
				.putExtra("mapsforge_file", poi.getAbsolutePath())
				.putExtra("texto", "")
				.putExtra("ignore", true)
				.putExtra("max_results", 50)
				.putExtra("in_any", false)
				.putExtra("bb", new double[]{42.0, 43.0, -9.0, -8.0});
		// The tree screen loads the categories off the main thread and posts them back.
		ActivityMapsforgeTree tree = Robolectric.buildActivity(ActivityMapsforgeTree.class, intent).setup().get();
		// Polls up to 250 times with 20 ms sleeps, about 5 s, idling the looper each time so the
		// posted rows arrive. It stops as soon as the adapter has any row.
		for (int i = 0; i < 250 && tree.adapter.getCount() == 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Only the root's children are top-level rows; the root itself is not listed.
		assertEquals(2, tree.adapter.getCount());
		assertEquals("Food", tree.adapter.getItem(0).toString());
		assertEquals("Shops", tree.adapter.getItem(1).toString());

		// ticking Food takes its sub-categories along
		View row = tree.adapter.getView(0, null, tree.listView);
		// The adapter keeps its ItemHolder as the row's tag, which gives the test the row's
		// checkbox.
		ActivityMapsforgeTree.TreeAdapter.ItemHolder holder = (ActivityMapsforgeTree.TreeAdapter.ItemHolder) row.getTag();
		holder.checkBox.performClick();
		ShadowLooper.idleMainLooper();

		// Menu item 0 accepts the choice and sets the activity result.
		tree.onOptionsItemSelected(new RoboMenuItem(0));
		ShadowActivity shadow = Shadows.shadowOf(tree);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		// Food (1) brings its children Cafe (2) and Restaurant (3); Shops (4) was not ticked, so
		// it is left out.
		assertArrayEquals(new int[]{1, 2, 3}, result.getIntArrayExtra("cats"));
		// The intent's "max_results" of 50 comes back as "max", and "ignore" and the file path are
		// returned unchanged.
		assertEquals(50, result.getIntExtra("max", 0));
		assertTrue(result.getBooleanExtra("ignore", false));
		assertEquals(poi.getAbsolutePath(), result.getStringExtra("mapsforge_file"));
	}

	@Test
	public void aResultsAltitudeIsShownInTheAltitudeUnit() {
		// Config is shared by the whole application, so the four fields changed below are saved
		// here and restored in finally.
		double altFactor = app.config.altitudeFactor, speedFactor = app.config.speedFactor;
		String altUnit = app.config.altitudeUnit, speedUnit = app.config.speedUnit;
		try {
			// 1000 m times 3.2808399 gives 3280.8399, which "%.1f" shows as 3280.8 followed by
			// "ft".
			app.config.altitudeFactor = 3.2808399;
			app.config.altitudeUnit = "ft";
			app.config.speedFactor = 3.6;
			app.config.speedUnit = "km/h";
			ActivitySearchMapsforge search = Robolectric.buildActivity(ActivitySearchMapsforge.class,
					new Intent(app, ActivitySearchMapsforge.class).putExtra("single", true)).setup().get();
			ActivitySearchMapsforge.SearchResult sr = new ActivitySearchMapsforge.SearchResult();
			sr.node = new unnamed.PoiNode(1, 42.88, -8.54, null, new java.util.ArrayList<>());
			sr.name = "Central";
			sr.altitude = 1000f;
			// Fills the adapter with the one result, which is bound by hand below.
			search.showResults(new java.util.ArrayList<>(java.util.Collections.singletonList(sr)), "Central");
			// A parent view group is needed to inflate the view holder.
			android.widget.FrameLayout parent = new android.widget.FrameLayout(search);
			ActivitySearchMapsforge.ResultAdapter.ResultHolder holder = search.adapter.onCreateViewHolder(parent, 0);
			search.adapter.onBindViewHolder(holder, 0);
			String shown = holder.coordinates.getText().toString();
			// Formatting with the app's current locale gives the same decimal separator as the
			// screen, so the expected text ends the shown coordinates whatever the locale.
			assertTrue(shown, shown.endsWith(String.format(Aplicacion.currentLocale, "%.1f %s", 3280.8399, "ft")));
		} finally {
			app.config.altitudeFactor = altFactor;
			app.config.altitudeUnit = altUnit;
			app.config.speedFactor = speedFactor;
			app.config.speedUnit = speedUnit;
		}
	}
}
