/*
 * Hosts a place and POI search screen whose fragment depends on the chosen geocoder engine, and
 * hands the picked results back to the caller. onCreate loads the engine names and saved
 * preferences before loadGeocoderFragment builds the fragment. The fragment's query, centre,
 * bounding box and radius come from the intent, the current fragment or saved settings. Switching
 * engine in the menu rebuilds the fragment with the same inputs, and onPause stores the engine and
 * fields. The fragment calls showOnMap with results, which either opens a per-POI action dialog or
 * converts the list to waypoints passed back partly in the result Intent and partly through
 * aplicacion.putExtra.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.data.overpass.PoiSearchParams;
import com.obdera.oruxmaps.data.overpass.PointOfInterest;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import unnamed.AlertDialogBuilder;
import unnamed.ChoiceDialog2;
import unnamed.DrawableUtils;
import unnamed.Geocoder2;
import unnamed.PoiSearchFragment;
import unnamed.PoiSearchFragment2;
import unnamed.PreferenceStore;
import unnamed.TagFactory;
import unnamed.TrackRepository;
import unnamed.Waypoint;

public class ActivityPoiSearch extends MiSherlockFragmentActivity implements PoiSearchFragment2.OnShowOnMapAction {
    /**
     * Defaults to NOMINATIM; loadGeocoderPrefs overrides it and the menu changes it.
     */
    public Geocoder2.GeocoderProvider geocoderEngine = Geocoder2.GeocoderProvider.NOMINATIM;
    public Menu optionsMenu;
    /**
     * Display names from a resource array, indexed throughout this class as GOOGLE 0, IGN 1, DAUM
     * 2 and NOMINATIM 3.
     */
    public String[] geocoderNames;
    /**
     * Read from the "single" intent extra; together with showOnly it limits the POI dialog to one
     * choice.
     */
    public boolean singleSelection;
    public boolean showOnly;
    public String savedQuery;
    /**
     * These saved settings are used by loadGeocoderFragment only when saveResults is set and no
     * search fragment exists yet.
     */
    public float savedRadius;
    public boolean saveIgnoreGeocoder;
    public boolean saveResults;

    /**
     * Renders a tag as "key: value", so amenity=cafe becomes "amenity: cafe".
     */
    public static String formatTag(Map.Entry<String, String> tag) {
        return tag.getKey() + ": " + tag.getValue();
    }

    public static String formatTagForPoi(Map.Entry<String, String> tag) {
        return tag.getKey() + ": " + tag.getValue();
    }

    public final void showPoiOptions(PointOfInterest poi) {
        String[] choices;
        // Choice indices map to actions in onPoiOptionSelected: in the three-item list, 0 creates
        // a waypoint, 1 shows it and 2 goes direct to it. The one-item lists give index 0, which
        // onPoiOptionSelected turns into action 1.
        if (singleSelection) {
            choices = new String[]{
                    getString(R.string.add_to_route)
            };
        } else if (showOnly) {
            choices = new String[]{
                    getString(R.string.showmap)
            };
        } else {
            choices = new String[]{
                    getString(R.string.qa_wpt_create),
                    getString(R.string.showmap),
                    getString(R.string.directto)
            };
        }
        new ChoiceDialog2().show(this, (dialog, which) -> onPoiOptionSelected(poi, dialog, which), choices, getString(R.string.options));
    }

    /**
     * Positive button of the overlay-or-route dialog: calls returnPois with overlay false.
     */
    public final void onOverlayToRouteChosen(List<PointOfInterest> pois, PoiSearchParams lastParams, DialogInterface dialog, int which) {
        returnPois(pois, lastParams, false);
    }

    public final void loadGeocoderFragment() {

        // Intent extras give the starting values; lat and lon default to 0 and bbox may be null.
        String query = getIntent().getStringExtra("cadena");
        boolean single = getIntent().getBooleanExtra("single", false);
        singleSelection = single;
        boolean show = getIntent().getBooleanExtra("show", false);
        showOnly = show;
        double lat = getIntent().getDoubleExtra("lat", 0);
        double lon = getIntent().getDoubleExtra("lon", 0);
        double[] bbox = getIntent().getDoubleArrayExtra("bbox");
        boolean limitBbox = true;
        float radius = 2.0f;
        boolean saveParams = false;

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.contentFragment);

        // A live fragment takes precedence over saved settings, so switching engines keeps what
        // the user entered. The saved branch restores the query, the bbox flag and the radius but
        // keeps the intent's centre and bbox.
        if (currentFragment instanceof PoiSearchFragment) {
            PoiSearchFragment poiSearchFragment = (PoiSearchFragment) currentFragment;
            query = poiSearchFragment.getSearchText();
            lat = poiSearchFragment.getCenterLat();
            lon = poiSearchFragment.getCenterLon();
            bbox = poiSearchFragment.getBoundingBox();
            limitBbox = !poiSearchFragment.isIgnoreBbox();
            radius = poiSearchFragment.getRadius();
            saveParams = poiSearchFragment.keepSearchCheck.isChecked();
        } else if (currentFragment instanceof PoiSearchFragment2) {
            PoiSearchFragment2 poiSearchFragment2 = (PoiSearchFragment2) currentFragment;
            query = poiSearchFragment2.getQuery();
            lat = poiSearchFragment2.getLat();
            lon = poiSearchFragment2.getLon();
            bbox = poiSearchFragment2.getBbox();
            boolean ignoreBbox = poiSearchFragment2.isIgnoreBbox();
            limitBbox = !ignoreBbox;
            radius = poiSearchFragment2.getRadius();
            saveParams = poiSearchFragment2.isSaveParams();
        } else if (saveResults) {
            query = savedQuery;
            limitBbox = !saveIgnoreGeocoder;
            radius = savedRadius;
            saveParams = true;
        }

        Bundle args = new Bundle();

        args.putBoolean("single", single);
        args.putBoolean("show", show);
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        args.putString("cadena", query);
        args.putDoubleArray("bbox", bbox);
        args.putBoolean("limit_bbox", limitBbox);
        args.putFloat("radius", radius);
        args.putBoolean("saveParams", saveParams);
        String titleSuffix;
        Fragment fragment;
        // GOOGLE, IGN and DAUM share PoiSearchFragment, told apart by the "geocoder" index. Every
        // other engine, NOMINATIM included, gets PoiSearchFragment2 without that argument.
        switch (geocoderEngine) {
            case GOOGLE -> {
                fragment = new PoiSearchFragment();
                args.putInt("geocoder", 0);
                titleSuffix = " " + geocoderNames[0];
            }
            case IGN -> {
                fragment = new PoiSearchFragment();
                args.putInt("geocoder", 1);
                titleSuffix = " " + geocoderNames[1];
            }
            case DAUM -> {
                fragment = new PoiSearchFragment();
                args.putInt("geocoder", 2);
                titleSuffix = " " + geocoderNames[2];
            }
            default -> {
                titleSuffix = " " + geocoderNames[3];
                fragment = new PoiSearchFragment2();
            }
        }
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing discards the previous fragment, which is why its inputs are read above before
        // this point.
        transaction.replace(R.id.contentFragment, fragment);
        transaction.commit();
        setActionBar(titleSuffix);
    }

    public final void loadGeocoderPrefs() {
        SharedPreferences prefs = PreferenceStore.getDefaultPreferences();
        // Must run after geocoderNames is loaded, since the default comes from it. A stored value
        // that is not an enum constant name makes valueOf throw, and NOMINATIM is used instead.
        String engineValue = prefs.getString("geoc_eng2", geocoderNames[3]);
        try {
            geocoderEngine = Geocoder2.GeocoderProvider.valueOf(engineValue);
        } catch (IllegalArgumentException e) {
            geocoderEngine = Geocoder2.GeocoderProvider.NOMINATIM;
        }
        saveResults = prefs.getBoolean("geoc_save_res", false);
        savedQuery = prefs.getString("geoc_save_cad", "");
        saveIgnoreGeocoder = prefs.getBoolean("geoc_save_ign", false);
        savedRadius = prefs.getFloat("geoc_save_rad", 2.0f);
    }

    /**
     * Keeps the four engine items exclusive; optionsMenu must already be set.
     */
    public final void updateGeocoderChecks(int checkedId) {
        optionsMenu.findItem(Menu.FIRST + 10).setChecked(checkedId == Menu.FIRST + 10);
        optionsMenu.findItem(Menu.FIRST + 11).setChecked(checkedId == Menu.FIRST + 11);
        optionsMenu.findItem(Menu.FIRST + 12).setChecked(checkedId == Menu.FIRST + 12);
        optionsMenu.findItem(Menu.FIRST + 13).setChecked(checkedId == Menu.FIRST + 13);
    }

    public void returnPois(List<PointOfInterest> pois, PoiSearchParams lastParams, boolean overlay) {
        Intent data = new Intent();
        // lastParams, if present, and the waypoint array go through aplicacion.putExtra; the
        // Intent itself only carries in_route, which is true when overlay is false.
        if (lastParams != null) {
            aplicacion.putExtra("pois_data_search", lastParams);
        }
        List<Waypoint> waypoints = new ArrayList<>();
        int count = 0;
        for (PointOfInterest poi : pois) {
            // The description is the category followed by one "key: value" per tag, each joined by
            // "<br/>\n", e.g. "Cafe<br/>\namenity: cafe".
            StringBuilder description = new StringBuilder(poi.getCategory()).append("<br/>\n");
            if (poi.getTags() != null) {
                description.append(poi.getTags().entrySet().stream()
                        .map(ActivityPoiSearch::formatTag)
                        .collect(Collectors.joining("<br/>\n")));
            }
            Waypoint waypoint = new Waypoint(null, 0, 0, poi.getLongitude(), poi.getLatitude(), 0f, new Date(), 1, poi.getName(), description.toString());
            // The first tag that maps to a POI type decides the waypoint's type
            if (poi.getTags() != null) {
                for (Map.Entry<String, String> entry : poi.getTags().entrySet()) {
                    waypoint.poiTag = TagFactory.forTag(entry.getKey(), entry.getValue());
                    if (waypoint.poiTag != null) {
                        waypoint.iconScale = 0.5f;
                        break;
                    }
                }
            }
            waypoints.add(waypoint);
            // count rises after each add, so the loop stops once 1000 waypoints are collected: at
            // the 1000th, count is 1000, which is greater than 999.
            count++;
            if (count > 999) {
                safeToast(R.string.limit_10000);
                break;
            }
        }
        Waypoint[] poisArray = waypoints.toArray(new Waypoint[0]);
        aplicacion.putExtra("pois_data", poisArray);
        data.putExtra("in_route", !overlay);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true, nothing else is set up.
        if (finishIfAppNotStarted()) {
            return;
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_search_pois);
        // Order matters: the names supply the preference default and the fragment title, and the
        // preferences must be read before the fragment is built.
        geocoderNames = getResources().getStringArray(R.array.entries_list_geo_server);
        loadGeocoderPrefs();
        loadGeocoderFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Item ids FIRST+10 to FIRST+13 are the engines; onOptionsItemSelected and
        // updateGeocoderChecks rely on this numbering.
        SubMenu geocoderMenu = menu.addSubMenu(0, Menu.FIRST + 0, 0, R.string.search_engine);
        geocoderMenu.getItem().setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_configuracion, aplicacion.config.iconColor));
        geocoderMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        geocoderMenu.add(0, Menu.FIRST + 10, Menu.NONE + 1, geocoderNames[3]).setCheckable(true).setChecked(geocoderEngine == Geocoder2.GeocoderProvider.NOMINATIM);
        geocoderMenu.add(0, Menu.FIRST + 11, Menu.NONE + 1, geocoderNames[0]).setCheckable(true).setChecked(geocoderEngine == Geocoder2.GeocoderProvider.GOOGLE);
        geocoderMenu.add(0, Menu.FIRST + 12, Menu.NONE + 1, geocoderNames[1]).setCheckable(true).setChecked(geocoderEngine == Geocoder2.GeocoderProvider.IGN);
        geocoderMenu.add(0, Menu.FIRST + 13, Menu.NONE + 1, geocoderNames[2]).setCheckable(true).setChecked(geocoderEngine == Geocoder2.GeocoderProvider.DAUM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The submenu's own item only opens the submenu.
        if (itemId == Menu.FIRST + 0) {
            return true;
        }
        if (itemId == Menu.FIRST + 10) {
            geocoderEngine = Geocoder2.GeocoderProvider.NOMINATIM;
        } else if (itemId == Menu.FIRST + 11) {
            geocoderEngine = Geocoder2.GeocoderProvider.GOOGLE;
        } else if (itemId == Menu.FIRST + 12) {
            geocoderEngine = Geocoder2.GeocoderProvider.IGN;
        } else if (itemId == Menu.FIRST + 13) {
            geocoderEngine = Geocoder2.GeocoderProvider.DAUM;
        } else {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        // Checks are updated before the fragment is rebuilt so the menu matches the new engine.
        updateGeocoderChecks(itemId);
        loadGeocoderFragment();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = PreferenceStore.getDefaultPreferences().edit();
        // Written with toString and read back with valueOf in loadGeocoderPrefs.
        editor.putString("geoc_eng2", geocoderEngine.toString());
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.contentFragment);
        // Field values are saved only while a search fragment is present; loadGeocoderFragment
        // reuses them when geoc_save_res was true.
        if (currentFragment instanceof PoiSearchFragment) {
            PoiSearchFragment poiSearchFragment = (PoiSearchFragment) currentFragment;
            editor.putBoolean("geoc_save_res", poiSearchFragment.keepSearchCheck.isChecked());
            editor.putString("geoc_save_cad", poiSearchFragment.getSearchText());
            editor.putBoolean("geoc_save_ign", poiSearchFragment.isIgnoreBbox());
            editor.putFloat("geoc_save_rad", poiSearchFragment.getRadius());
        } else if (currentFragment instanceof PoiSearchFragment2) {
            PoiSearchFragment2 poiSearchFragment2 = (PoiSearchFragment2) currentFragment;
            editor.putBoolean("geoc_save_res", poiSearchFragment2.isSaveParams());
            editor.putString("geoc_save_cad", poiSearchFragment2.getQuery());
            editor.putBoolean("geoc_save_ign", poiSearchFragment2.isIgnoreBbox());
            editor.putFloat("geoc_save_rad", poiSearchFragment2.getRadius());
        }
        editor.apply();
    }

    @Override
    public void showOnMap(List<PointOfInterest> pois, PoiSearchParams lastParams) {
        // Single-selection, show-only or a single result opens the per-POI dialog for the first
        // item. With lastParams the list is overlaid directly; otherwise the user chooses between
        // overlay and route.
        if (!pois.isEmpty()) {
            if (singleSelection || showOnly || pois.size() == 1) {
                PointOfInterest selected = pois.get(0);
                showPoiOptions(selected);
                return;
            } else if (lastParams != null) {
                returnPois(pois, lastParams, true);
                return;
            } else {
                AlertDialogBuilder dialog = new AlertDialogBuilder.Builder(this)
                        .setCancelable(true)
                        .setTitle(R.string.options)
                        .setMessage(R.string.ask_overlay_route)
                        .setNegativeButton(R.string.overlay, (d, which) -> onOverlayChosen(pois, lastParams, d, which))
                        .setPositiveButton(R.string.to_route, (d, which) -> onOverlayToRouteChosen(pois, lastParams, d, which))
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } else {
            // For an empty result only a message is shown, and the activity stays open.
            Aplicacion.instance.showMessage(R.string.nothing_sel, 0, 3);
        }
    }

    public final void onOverlayChosen(List<PointOfInterest> pois, PoiSearchParams lastParams, DialogInterface dialog, int which) {
        returnPois(pois, lastParams, true);
    }

    public final void onPoiOptionSelected(PointOfInterest poi, DialogInterface dialog, int choice) {
        Intent data = new Intent();
        data.putExtra("lon", poi.getLongitude());
        data.putExtra("lat", poi.getLatitude());
        int action = choice;
        // In show-only and single mode the action is always 1, whatever index was picked.
        if (showOnly || singleSelection) {
            action = 1;
        }
        StringBuilder description = new StringBuilder(poi.getCategory()).append("<br/>\n");
        if (poi.getTags() != null) {
            description.append(poi.getTags().entrySet().stream()
                    .map(ActivityPoiSearch::formatTagForPoi)
                    .collect(Collectors.joining("<br/>\n")));
        }
        Waypoint waypoint = new Waypoint(null, 0, 0, poi.getLongitude(), poi.getLatitude(), 0f, new Date(), 1, poi.getName(), description.toString());
        // The first tag that maps to a POI type decides the waypoint's type
        if (poi.getTags() != null) {
            for (Map.Entry<String, String> entry : poi.getTags().entrySet()) {
                waypoint.poiTag = TagFactory.forTag(entry.getKey(), entry.getValue());
                if (waypoint.poiTag != null) {
                    waypoint.iconScale = 0.5f;
                    break;
                }
            }
        }
        // The waypoint is passed through aplicacion.putExtra for every action, not in the Intent.
        aplicacion.putExtra("poi_data", waypoint);
        switch (action) {
            // Waypoint creation runs on the worker behind a progress dialog, while actions 1 and 2
            // finish at once. All three return RESULT_CANCELED with a flag extra naming the chosen
            // action.
            case 0:
                displayProgressDialog(getString(R.string.proceso_largo), null, false);
                aplicacion.getWorkerExecutor().submit(() -> {
                    createWaypointAndFinish(waypoint, data);
                });
                break;
            case 1:
                data.putExtra("wpt_show", true);
                setResult(RESULT_CANCELED, data);
                finish();
                break;
            case 2:
                data.putExtra("wpt_directto", true);
                setResult(RESULT_CANCELED, data);
                finish();
                break;
        }
    }

    /**
     * Runs on the worker; finishing is posted back to the UI thread.
     */
    public final void createWaypointAndFinish(Waypoint waypoint, Intent data) {
        TrackRepository.setTrackStatus(waypoint, 0);
        runOnUiThread(() -> finishWptCreate(data));
    }

    public final void finishWptCreate(Intent data) {
        // The activity may have closed while the worker ran; in that case the dialog and result
        // are left alone.
        if (isFinishing() || destroyed) {
            return;
        }
        dismissProgressDialog();
        data.putExtra("wpt_create", true);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
