/*
 * Runs the settings screen: it loads the preference tree into the current profile's
 * shared-preferences file, or into the default file when no profile is active. It attaches click
 * handlers that open helper activities, a directory picker and a device list, and that run datum
 * reset, backup and restore. The activity registers itself as a change listener, so any stored
 * change reruns actualiza, which rebuilds every summary line from the current values; onDestroy
 * removes that listener. Results from the picker and the device list come back through
 * onActivityResult under request codes 0, 9119 and 91919 and are written into the preferences. The
 * tipo field records which directory is being picked, across that round trip and across
 * instance-state saves.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import net.margaritov.preference.colorpicker.ColorPickerPreference;
import com.dsi.ant.AntInterface;
import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.io.File;

/**
 * Acts as its own OnSharedPreferenceChangeListener so that summaries follow every stored value,
 * including values written by onActivityResult and not by the user.
 */
public class ActivityPreferencesXML extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    /**
     * Keys under which values are stored in the profile's SharedPreferences, public so other
     * classes read the same entries. Each key passed to findPreference in onCreate must also exist
     * in R.xml.preferences, because the result is used without a null check.
     */
    public static final String PREFS_GOOGLE_CACHEMIN = "cache_min";
    public static final String PREFS_GOOGLE_CACHEMAX = "cache_max";
    /**
     * Directory paths that start and end with '/', so a storage root, the path and a file name can
     * be joined with plain concatenation; the backup and restore handlers build st.sdcard +
     * PREF_PATH_PREFS + file name this way.
     */
    public static final String PREF_PATH_MAPS = "/oruxmaps/mapfiles/";
    public static final String PREF_PATH_TRACKS = "/oruxmaps/tracklogs/";
    public static final String PREF_PATH_PREFS = "/oruxmaps/preferences/";
    public static final String PREF_PATH_WPTS = "/oruxmaps/customwpts/";
    public static final String PREF_PATH_CACHES = "/oruxmaps/geocaches/";
    public static final String PREF_PATH_CURSORS = "/oruxmaps/cursors/";
    public static final String PREF_PATH_CACHEDB = "/oruxmaps/.cache/";
    public static final String PREF_PATH_OVERLAY = "/oruxmaps/overlay/";
    public static final String PREFS_APP_COLOR_TRACK_ACT = "color_trk_act_";
    public static final String PREFS_APP_COLOR_TRACK_ACT2 = "color_trk_act2_";
    public static final String PREFS_APP_COLOR_TRACK_OLD = "color_trk_old_";
    public static final String PREFS_APP_COLOR_TRACK_OLD2 = "color_trk_old2_";
    public static final String PREFS_APP_GRUESO_TRACK = "grueso_path";
    public static final String PREFS_APP_GRUESO_ROUTE = "grueso_route";
    public static final String PREFS_APP_COLOR_LET = "color_letter_";
    public static final String PREFS_APP_COLOR_LET_GR = "grap_l_bg";
    public static final String PREFS_APP_ALT_CORR = "gpsAltCorrection";
    public static final String PREFS_APP_GPS_TIME = "gps_time";
    public static final String PREFS_APP_GPS_DIST = "gps_dist";
    public static final String PREFS_APP_GPS_DIST_WPT = "gps_dist_wpt";
    public static final String PREFS_APP_GPS_DIST_RUTA = "gps_dist_ruta";
    public static final String PREFS_APP_GPS_PRECISION = "gps_precision";
    public static final String PREFS_APP_ALW_LOCK = "app_alw_lock";
    public static final String PREFS_APP_WAKE_SCREEN = "app_wake_screen";
    public static final String PREFS_APP_ZOOMAUTO = "app_zoomautoload";
    public static final String PREFS_APP_AUTO = "app_auto";
    public static final String PREFS_APP_ZOOMVOL = "app_zoom_vol";
    public static final String PREFS_APP_NIGHT = "night_mode";
    public static final String PREFS_APP_AUTOSCROLL = "autoscroll";
    public static final String PREFS_APP_LED = "app_led";
    public static final String PREFS_APP_VIBRA = "app_vibra";
    public static final String PREFS_APP_SONIDO_WPT = "app_sonido_wpt";
    public static final String PREFS_APP_AUTOSAVE = "app_autosave";
    public static final String PREFS_APP_BK = "app_autobk";
    public static final String PREFS_APP_WPT_AUTO = "app_wpt_auto";
    public static final String PREFS_APP_WPT_FIRST = "app_wpt_first";
    public static final String PREFS_APP_WPT_PIN = "app_wpt_pin";
    public static final String PREFS_APP_AUTODIST = "app_autodist";
    public static final String PREFS_APP_AUTOTIME = "app_autotime";
    public static final String PREFS_APP_TRACKBALL = "app_trackball";
    public static final String PREFS_APP_SAVEGPX = "app_autogpx";
    public static final String PREFS_APP_SAVEKML = "app_autokml";
    public static final String PREFS_APP_EMAIL = "app_email";
    public static final String PREFS_APP_ZOOMCENTER = "app_zoom_center";
    public static final String PREFS_APP_ZOOMPINCH = "app_zoom_pinch";
    public static final String PREFS_APP_ZOOMKEYS = "app_zoom_keys";
    public static final String PREFS_APP_AUTOROTATION = "app_autorotation";
    public static final String PREFS_APP_ALWCOMPASS = "app_alw_compass";
    public static final String PREFS_APP_DEFZOOM = "app_prezoom";
    public static final String PREFS_APP_DEF_MAP = "app_def_map_mode";
    public static final String PREFS_APP_DEF_WPT_SORT = "app_def_sort_wpt_mode";
    public static final String PREFS_APP_CURSOR = "app_def_cursor_mode";
    public static final String PREFS_APP_AUTOLOADMAP = "app_autoloadmap";
    public static final String PREFS_APP_CALIBRATION_DIR = "dir_calibration";
    public static final String PREFS_APP_ROUTE_DIR = "dir_routes";
    public static final String PREFS_APP_WPTS_DIR = "dir_customwpts";
    public static final String PREFS_APP_CACHES_DIR = "dir_caches";
    public static final String PREFS_APP_CURSOR_DIR = "dir_cursor";
    public static final String PREFS_APP_LOCALE = "app_locale";
    public static final String PREFS_APP_NOSTATUSBAR = "app_nostatusbar";
    public static final String PREFS_APP_GPS_MAC = "externalGps";
    public static final String PREFS_HR_MAC = "heartMonitor";
    public static final String PREFS_UNITS_SPEED = "units_speed";
    public static final String PREFS_UNITS_ALT = "units_alt";
    public static final String PREFS_UNITS_DIST = "units_dist";
    public static final String PREFS_UNITS_COORD = "units_coord";
    public static final String PREFS_UNITS_V_SPEED = "units_v_speed";
    public static final String PREFS_DASH_DIST = "dashboard_distance";
    public static final String PREFS_DASH_DISTWPTEND = "dashboard_distwptend";
    public static final String PREFS_DASH_SPEED = "dashboard_speed";
    public static final String PREFS_DASH_COMPASS = "dashboard_compass";
    public static final String PREFS_DASH_ALT = "dashboard_altitude";
    public static final String PREFS_DASH_UPALT = "dashboard_upalt";
    public static final String PREFS_DASH_ZOOM = "dashboard_zoom";
    public static final String PREFS_DASH_TIME = "dashboard_time";
    public static final String PREFS_DASH_AVGSPEED = "dashboard_avgspped";
    public static final String PREFS_DASH_MAXSPEED = "dashboard_vmax";
    public static final String PREFS_DASH_ETE = "dashboard_eta";
    public static final String PREFS_DASH_ETEWPTEND = "dashboard_etewptend";
    public static final String PREFS_DASH_ETAWPTEND = "dashboard_etawptend";
    public static final String PREFS_DASH_ETA = "dashboard_ete";
    public static final String PREFS_DASH_COORD = "dashboard_coord";
    public static final String PREFS_DASH_DASH2 = "dashboard_dash2";
    public static final String PREFS_DASH_UPPER = "dashboard_upper";
    public static final String PREFS_DASH_UPPER_L = "dashboard_upper_left";
    public static final String PREFS_DASH_UPPER_R = "dashboard_upper_right";
    public static final String PREFS_DASH_UPPER_C = "dashboard_upper_center";
    public static final String PREFS_DASH_VIEWER = "dashboard_viewer";
    public static final String PREFS_DASH_ROUTE = "dashboard_route";
    public static final String PREFS_DASH_HEAD = "dashboard_header";
    public static final String PREFS_DASH_PERCENT = "dashboard_percent";
    public static final String PREFS_DASH_LETTERSIZE = "dashboard_letersize";
    public static final String PREFS_DASH_MUEVECURSOR = "dashboard_mueve_cursor";
    public static final String PREFS_DASH_OLD_TRK = "dashboard_old_trk";
    public static final String PREFS_DASH_SIDEBUT = "dashboard_autohide_lat";
    public static final String PREFS_DASH_UPBUT = "dashboard_autohide_up";
    public static final String PREFS_DASH_AUTOHIDE = "dashboard_autohide";
    public static final String PREFS_DASH_CIRCLE = "dashboard_precision_circle";
    public static final String PREFS_DASH_PRECISION = "dashboard_precision";
    public static final String PREFS_DASH_RUMBOPOI = "dashboard_rumbopoi";
    public static final String PREFS_DASH_FONDODASH = "dashboard_fondodash";
    public static final String PREFS_DASH_COLORDASH = "dashboard_colordash";
    public static final String PREFS_DASH_SKIN_BOTON = "skin_botonera";
    public static final String PREFS_DASH_TOTALES = "dashboard_totales";
    public static final String PREFS_MMT_ACT = "mapmytracks_act";
    public static final String PREFS_MMT_PRIPUB = "mapmytracks_pripub";
    public static final String PREFS_MMT_AUTO = "mapmytracks_auto";
    public static final String PREFS_DASH_HEART = "dashboard_bpm";
    public static final String PREFS_DASH_HEARTBAT = "dashboard_bpmbat";
    public static final String PREFS_DASH_HEARTMIN = "dashboard_bpmmin";
    public static final String PREFS_DASH_HEARTMED = "dashboard_bpmmed";
    public static final String PREFS_DASH_HEARTMAX = "dashboard_bpmmax";
    public static final String PREFS_DASH_LARGOS = "dashboard_largos";
    public static final String PREFS_DASH_CAL = "heart_cal";
    public static final String PREFS_DASH_BAR = "gps_bar";
    public static final String PREFS_DASH_FINEZ = "vario_finez";
    public static final String PREFS_DASH_ALTTERM = "vario_alttermica";
    public static final String PREFS_DASH_VVEL = "vario_vvel";
    public static final String PREFS_DASH_VVELMED = "vario_vvelmed";
    public static final String PREFS_DASH_FINEZMETA = "vario_finezmeta";
    public static final String PREFS_DASH_FINEZNEXT = "vario_fineznext";
    public static final String PREFS_DASH_BOTON = "botonator";
    public static final String PREFS_DASH_SHOW_DIST_ULT = "dashboard_show_dist_ult";
    public static final String PREFS_DASH_SUN = "dashboard_sun";
    public static final String PREFS_DASH_SUNSET = "dashboard_sunset";
    public static final String PREFS_DASH_SUNRISE = "dashboard_sunrise";
    public static final String PREFS_DASH_TMG = "dashboard_tmg";
    public static final String PREFS_DASH_NAME = "dashboard_name";
    public static final String PREFS_DASH_WPTNAME = "dashboard_wptname";
    public static final String PREFS_DASH_INCL = "dashboard_icl";
    public static final String PREFS_DASH_SCALE = "dashboard_scale";
    public static final String PREFS_DASH_HIDE = "dashboard_hide";
    public static final String PREFS_DASH_DELAY = "dashboard_delay";
    public static final String PREFS_DASH_DOWNALT = "dashboard_downalt";
    public static final String PREFS_DASH_VMG = "dashboard_vmg";
    public static final String PREFS_DASH_DATUM = "dashboard_datum";
    public static final String PREFS_DASH_DISTGEOCACHE = "dashboard_distgeocache";
    public static final String PREFS_FIRST_TIME = "first_time4_8_37";
    public static final String PREFS_GPS_NEMEAON = "gps_nmea";
    public static final String PREFS_GPS_EXTRETRY = "gps_extretry";

    public static final String PREFS_UI_OLD = "dashboard_old";

    /**
     * Preferences looked up once in onCreate and kept so that actualiza can rewrite their
     * summaries and onActivityResult can set their values.
     */
    private ListPreference lprefVel;
    private ListPreference lprefAlt;
    private ListPreference lprefDist;
    private ListPreference lprefCoord;
    private ListPreference lprefGrueso;
    private ListPreference lprefGruesoRuta;
    private ListPreference lprefAuto;
    private ListPreference lprefAutomap;
    private ListPreference lprefCursor;
    private ListPreference lprefMinDist;
    private ListPreference lprefMinTime;
    private ListPreference lprefMinDistWpt;
    private ListPreference lprefMinDistRuta;
    private ListPreference lprefDefMap;
    private ListPreference lprefUpDbL;
    private ListPreference lprefUpDbR;
    private ListPreference lprefUpDbC;
    private ListPreference lprefZoom;
    private ListPreference lprefDefWpt;
    private ListPreference lprefPrecision;
    /**
     * Directory preferences whose clicks open the external directory picker instead of typing a
     * path; etAutoSave and etAutoBk are only used for summaries.
     */
    private EditTextPreference etMapas;
    private EditTextPreference etRutas;
    private EditTextPreference etCaches;
    private EditTextPreference etCursor;
    private EditTextPreference etWpts;
    private EditTextPreference etAutoSave;
    private EditTextPreference etAutoBk;
    private EditTextPreference etNight;
    /**
     * Which directory preference launched the picker ("mapas", "rutas", "caches", "cursor" or
     * "wpts"); it routes the request-code-0 result and is saved and restored with the instance
     * state, because the activity can be recreated while the picker is in front.
     */
    private String tipo;
    /**
     * Kept as fields because both onCreate, for the click handler, and onActivityResult or
     * actualiza, for the summary, need them.
     */
    private PreferenceScreen psExtGps;
    private PreferenceScreen psHeartMonitor;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            case 1:
                ret = new AlertDialog.Builder(this).setTitle(R.string.donate).setMessage(R.string.donate_opt).setIcon(R.drawable.logoorux48_d).setPositiveButton(getString(R.string.go_market),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // If no app can open the market URI, startActivity throws and
                                    // the empty catch swallows it, so the dialog just closes.
                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
                                            .parse("market://search?q=pname:com.obdera.oruxmapsDonate")));
                                } catch (Exception e) {}
                            }
                        }).setNeutralButton(getString(R.string.go_web), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the in-app help activity with its web address passed through the
                        // "url" extra.
                        Intent as = new Intent(ActivityPreferencesXML.this, ActivityHelp.class);
                        as.putExtra("url", ActivityHelp.ORUXWEB);
                        startActivity(as);
                    }
                }).setNegativeButton(getString(R.string.cancel), null).create();
                break;
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppStatus st = AppStatus.getInstance();
        st.setLocale();


        // The file name has to be chosen before addPreferencesFromResource, because inflated
        // preferences read their defaults and persist their changes through the manager's current
        // file; with a profile active, every key on this screen lives in that profile's file.
        if (st.perfilActual != null)
            getPreferenceManager().setSharedPreferencesName(st.perfilActual);
        else
            getPreferenceManager().setSharedPreferencesName(PrefManager.DEF_PREF);

        addPreferencesFromResource(R.xml.preferences);

        // Restores tipo after recreation so that a picker result that arrives after a restart
        // still reaches the right preference.
        if (savedInstanceState != null)
            tipo = savedInstanceState.getString("tipo");
        // The external GPS entry opens the device list with request code 9119; returning true
        // tells the framework the click was handled.
        psExtGps = (PreferenceScreen) getPreferenceScreen().findPreference(PREFS_APP_GPS_MAC);
        psExtGps.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent serverIntent = new Intent(ActivityPreferencesXML.this, DeviceListActivity.class);
                startActivityForResult(serverIntent, 9119);
                return true;
            }
        });
        psHeartMonitor = (PreferenceScreen) getPreferenceScreen().findPreference(PREFS_HR_MAC);
        // donator button
        Preference donator = getPreferenceScreen().findPreference("donator");
        donator.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(1);
                return true;
            }
        });
        // The heart monitor entry uses the same device list but request code 91919, which is how
        // onActivityResult tells the two MAC targets apart.
        psHeartMonitor.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent serverIntent = new Intent(ActivityPreferencesXML.this, DeviceListActivity.class);
                startActivityForResult(serverIntent, 91919);
                return true;
            }
        });

        // Opens the button-layout editor; it returns no result, so plain startActivity is used.
        PreferenceScreen psBotonator = (PreferenceScreen) getPreferenceScreen().findPreference(PREFS_DASH_BOTON);
        psBotonator.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(ActivityPreferencesXML.this, ActivityBotonator.class);
                startActivity(i);
                return true;
            }
        });

        lprefPrecision = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_PRECISION);
        // Unlike the other lookups, this entry is null-checked, so the XML may leave it out; when
        // present it opens the second preference screen with the TO_MULTI action.
        Preference multitracking=getPreferenceScreen().findPreference("multitracking");
        if (multitracking!=null)
            multitracking.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i=new Intent(ActivityPreferencesXML.this, com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2.class).setAction(com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2.TO_MULTI);
                    startActivity(i);
                    return true;
                }
            });

        // Resets the stored datums through PrefManager and confirms with a long toast; the
        // AppStatus instance serves as the Context for the toast.
        getPreferenceScreen().findPreference("customDatums").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        PrefManager.resetDatums();
                        Toast.makeText(st, R.string.datums_reseted, Toast.LENGTH_LONG).show();
                        return true;
                    }
                });

        // BACKUP
        getPreferenceScreen().findPreference("pref_pref_save").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Writes all preferences to a file in the preferences folder, named by the
                        // comp_prefs string resource; the boolean result only chooses between the
                        // success and failure toasts.
                        boolean ret = PrefManager.exportPrefs(st.sdcard + PREF_PATH_PREFS + getString(R.string.comp_prefs));
                        if (ret)
                            Toast.makeText(st, R.string.pref_saved_ok, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(st, R.string.pref_saved_ko, Toast.LENGTH_LONG).show();
                        return true;
                    }
                });

        // RESTORE
        getPreferenceScreen().findPreference("pref_pref_restore").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Reads the same file that the backup handler writes, so a restore needs
                        // an earlier backup or a file copied to that exact path.
                        boolean ret = PrefManager.importPrefs(st.sdcard + PREF_PATH_PREFS + getString(R.string.comp_prefs));
                        if (ret)
                            Toast.makeText(st, R.string.pref_restored_ok, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(st, R.string.pref_restored_ko, Toast.LENGTH_LONG).show();

                        return true;
                    }
                });

        // PERFILES
        getPreferenceScreen().findPreference("pref_pref_perfil").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the profile manager and finishes this screen, so it is not left on
                        // the back stack bound to the profile that was active when it opened.
                        Intent i = new Intent(ActivityPreferencesXML.this, ActivityProfiles.class);
                        startActivity(i);
                        finish();
                        return true;
                    }
                });

        // Reconstruye los valores
        lprefCursor = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_CURSOR);
        // The cursor choices are built at runtime; the entry values are generated from the entry
        // count, so both arrays always have the same length.
        lprefCursor.setEntries(ViewCursor.getOpciones());
        // This has to run before actualiza, otherwise getEntry could not match the stored value to
        // a label from the rebuilt arrays.
        lprefCursor.setEntryValues(ViewCursor.buildEntries(lprefCursor.getEntries().length));

        // Each colour picker shows its new colour as an ARGB string in its summary; the
        // preferences with these keys are fetched with findPreference because they are colour
        // pickers, not list or text preferences.
        ColorPickerPreference cp = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_TRACK_ACT);
        cp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue arrives as an Object; converting it through String to Integer works
                // whether the picker passes an Integer or its decimal text. Returning true lets
                // the new colour be persisted.
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            }
        });
        cp = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_TRACK_OLD);
        cp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            }
        });
        cp = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_TRACK_OLD2);
        cp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            }
        });
        cp = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_LET);
        cp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            }
        });
        cp = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_LET_GR);
        cp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            }
        });
        // Plain lookups whose only use is the summary text in actualiza.
        lprefGrueso = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GRUESO_TRACK);
        lprefGruesoRuta = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GRUESO_ROUTE);
        lprefVel = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_SPEED);
        lprefAlt = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_ALT);
        lprefDist = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_DIST);
        lprefCoord = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_COORD);

        lprefAuto = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_AUTOSCROLL);
        lprefAutomap = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_AUTOLOADMAP);
        etMapas = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_CALIBRATION_DIR);
        etRutas = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_ROUTE_DIR);
        etCaches = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_CACHES_DIR);
        etCursor = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_CURSOR_DIR);
        etWpts = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_WPTS_DIR);
        etAutoSave = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_AUTOSAVE);
        etAutoBk = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_BK);

        // One shared click listener serves all five directory preferences; it seeds the picker
        // with the current path, records tipo, launches the picker and closes the text dialog.
        OnPreferenceClickListener listener = new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                boolean ret = true;
                // The picker is reached only through this action string, so it works only if some
                // installed app handles the action.
                Intent i = new Intent("org.openintents.action.PICK_DIRECTORY");

                try {
                    // Preferences are compared by identity against the stored fields; a preference
                    // matching none of them leaves the intent without data and tipo unchanged.
                    if (preference == etMapas) {
                        // If the stored text is null, new File(null) throws NullPointerException;
                        // the empty catch below swallows it, and the picker starts without an
                        // initial directory.
                        i.setData(Uri.fromFile(new File(etMapas.getText())));
                        tipo = "mapas";
                    } else if (preference == etRutas) {
                        i.setData(Uri.fromFile(new File(etRutas.getText())));
                        tipo = "rutas";
                    } else if (preference == etCaches) {
                        i.setData(Uri.fromFile(new File(etCaches.getText())));
                        tipo = "caches";
                    } else if (preference == etCursor) {
                        i.setData(Uri.fromFile(new File(etCursor.getText())));
                        tipo = "cursor";
                    } else if (preference == etWpts) {
                        i.setData(Uri.fromFile(new File(etWpts.getText())));
                        tipo = "wpts";
                    }
                } catch (Exception e) {
                }

                // Request code 0 sends the chosen directory to the first case of onActivityResult.
                try {
                    startActivityForResult(i, 0);
                    // the directory picker replaces the preference's own edit dialog
                    try {
                        // A DialogPreference shows its own dialog as part of the click, so the
                        // dialog is dismissed here after the picker starts; if getDialog returns
                        // null, the caught exception leaves things as they are.
                        EditTextPreference etp = (EditTextPreference) preference;
                        etp.getDialog().dismiss();
                    } catch (Exception e) {
                    }
                } catch (ActivityNotFoundException e) {
                    // No app handles the pick action: the user is told to install one and is sent
                    // to a store search, and that attempt is itself guarded in case no store app
                    // exists.
                    Toast.makeText(getApplicationContext(), R.string.install_oimanager, Toast.LENGTH_LONG).show();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
                                .parse("market://search?q=pname:org.openintents.filemanager")));
                    } catch (Exception e2) {
                    }
                    // Returning false leaves the edit dialog open, so without a picker the path
                    // can still be typed by hand.
                    ret = false;
                } catch (Exception e) {
                }

                return ret;
            }
        };

        etMapas.setOnPreferenceClickListener(listener);
        etRutas.setOnPreferenceClickListener(listener);
        etCaches.setOnPreferenceClickListener(listener);
        etCursor.setOnPreferenceClickListener(listener);
        etWpts.setOnPreferenceClickListener(listener);

        EditTextPreference etAutoDist = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_AUTODIST);
        // The distance dialog title adds the unit held in AppStatus, in parentheses, so the number
        // entered is read in the current unit.
        etAutoDist.setDialogTitle(getString(R.string.dist) + " (" + st.unitsDist + ")");

        etNight = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_NIGHT);

        lprefMinDist = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_DIST);
        lprefMinTime = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_TIME);
        lprefMinDistWpt = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_DIST_WPT);
        lprefMinDistRuta = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_DIST_RUTA);

        lprefDefMap = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_DEF_MAP);
        lprefUpDbL = (ListPreference) getPreferenceScreen().findPreference(PREFS_DASH_UPPER_L);
        lprefUpDbR = (ListPreference) getPreferenceScreen().findPreference(PREFS_DASH_UPPER_R);
        lprefUpDbC = (ListPreference) getPreferenceScreen().findPreference(PREFS_DASH_UPPER_C);
        lprefDefWpt = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_DEF_WPT_SORT);
        lprefZoom = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_DEFZOOM);

        CheckBoxPreference cbAnt = (CheckBoxPreference) getPreferenceScreen().findPreference("ant_plus");
        // The ANT+ checkbox stays enabled only when AntInterface reports support on this device;
        // its stored value is left unchanged.
        cbAnt.setEnabled(AntInterface.hasAntSupport(st));

        // Without a barometer, the barometer option and both vario entries are greyed out, but
        // they remain in the tree.
        if (!BarometerSensor.hasSupport()) {
            getPreferenceScreen().findPreference("gps_barometer").setEnabled(false);
            getPreferenceScreen().findPreference("vario_screen").setEnabled(false);
            getPreferenceScreen().findPreference("vario_cat").setEnabled(false);
        }
        // Summaries are filled once before the listener is registered; from then on, each stored
        // change refreshes them.
        actualiza();
        // Registered on the same SharedPreferences object that onDestroy unregisters from, which
        // is the file chosen above.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // salto a la subseccion especifica
        int val = getIntent().getIntExtra("to", -1);
        // An optional "to" extra opens a sub-screen directly: 0 maps, 1 waypoints, 2 tracks. Any
        // other value, or a missing extra (-1), shows the root screen.
        if (val > -1) {
            switch (val) {
                case 0:
                    setPreferenceScreen((PreferenceScreen) findPreference("pref_mapas"));
                    break;
                case 1:
                    setPreferenceScreen((PreferenceScreen) findPreference("pref_wpts"));
                    break;
                case 2:
                    setPreferenceScreen((PreferenceScreen) findPreference("pref_tracks"));
                    break;
            }
        }

    }

    /**
     * Rebuilds every tracked summary as "<description>. <act label> <current value>". For list
     * preferences, getEntry gives the label of the stored value, not the raw stored string; all of
     * them are rewritten on every call, whatever key changed.
     */
    private void actualiza() {
        AppStatus st = AppStatus.getInstance();
        lprefGrueso.setSummary(getString(R.string.pref_app_tv_grueso_sum) + ". " + getString(R.string.act) + " "
                + lprefGrueso.getEntry());
        lprefGruesoRuta.setSummary(getString(R.string.pref_app_tv_grueso_sum) + ". " + getString(R.string.act) + " "
                + lprefGruesoRuta.getEntry());
        lprefVel.setSummary(getString(R.string.act) + " " + lprefVel.getEntry());
        lprefAlt.setSummary(getString(R.string.act) + " " + lprefAlt.getEntry());
        lprefDist.setSummary(getString(R.string.act) + " " + lprefDist.getEntry());
        lprefCoord.setSummary(getString(R.string.act) + " " + lprefCoord.getEntry());
        lprefCursor.setSummary(getString(R.string.pref_app_def_cursor_sum) + ". " + getString(R.string.act) + " "
                + lprefCursor.getEntry());
        // Directory summaries put the path on a new line, because a full path is long.
        etMapas.setSummary(getString(R.string.pref_app_tv_path1_sum) + "\n" + getString(R.string.act) + " "
                + etMapas.getText());
        etRutas.setSummary(getString(R.string.pref_app_tv_path3_sum) + "\n" + getString(R.string.act) + " "
                + etRutas.getText());
        etCaches.setSummary(getString(R.string.pref_app_tv_path2_sum) + "\n" + getString(R.string.act) + " "
                + etCaches.getText());
        etCursor.setSummary(getString(R.string.pref_app_tv_path4_sum) + "\n" + getString(R.string.act) + " "
                + etCursor.getText());
        etWpts.setSummary(getString(R.string.pref_app_tv_path_wpts_sum) + "\n" + getString(R.string.act) + " "
                + etWpts.getText());
        lprefMinDist.setSummary(getString(R.string.pref_app_gps_dist_sum) + ". " + getString(R.string.act) + " "
                + lprefMinDist.getEntry());
        lprefMinTime.setSummary(getString(R.string.pref_app_gps_time_sum) + ". " + getString(R.string.act) + " "
                + lprefMinTime.getEntry());
        lprefDefMap.setSummary(getString(R.string.pref_app_def_map_mode_sum) + ". " + getString(R.string.act) + " "
                + lprefDefMap.getEntry());
        etAutoSave.setSummary(getString(R.string.pref_app_autosave_sum) + ". " + getString(R.string.act) + " "
                + etAutoSave.getText());
        etAutoBk.setSummary(getString(R.string.pref_app_autobk_sum) + ". " + getString(R.string.act) + " "
                + etAutoBk.getText());
        lprefAutomap.setSummary(getString(R.string.act) + " " + lprefAutomap.getEntry());
        lprefAuto.setSummary(getString(R.string.pref_app_tv_autoscroll_sum) + ". " + getString(R.string.act) + " "
                + lprefAuto.getEntry());
        // The night-mode value is shown as a percentage, so the stored text is expected to be a
        // bare number.
        etNight.setSummary(getString(R.string.pref_app_night_sum) + ". " + getString(R.string.act) + " "
                + etNight.getText() + "%");
        lprefMinDistRuta.setSummary(getString(R.string.pref_app_distruta_sum) + ". " + getString(R.string.act) + " "
                + lprefMinDistRuta.getEntry());
        lprefMinDistWpt.setSummary(getString(R.string.pref_app_distwpt_sum) + ". " + getString(R.string.act) + " "
                + lprefMinDistWpt.getEntry());
        lprefUpDbL.setSummary(getString(R.string.act) + " " + lprefUpDbL.getEntry());
        lprefUpDbR.setSummary(getString(R.string.act) + " " + lprefUpDbR.getEntry());
        lprefUpDbC.setSummary(getString(R.string.act) + " " + lprefUpDbC.getEntry());
        lprefZoom.setSummary(getString(R.string.pref_app_prezoom_sum) + " " + getString(R.string.act) + " "
                + lprefZoom.getEntry());
        lprefDefWpt.setSummary(getString(R.string.pref_app_def_sort_wpt_mode_sum) + ". " + getString(R.string.act)
                + " " + lprefDefWpt.getEntry());
        lprefPrecision.setSummary(getString(R.string.pref_app_precision_sum) + ". " + getString(R.string.act) + " "
                + lprefPrecision.getEntry());
        // The two MAC summaries are read straight from SharedPreferences, because these entries
        // are PreferenceScreens with no value of their own; they are set only when versionAndroid
        // is at least 5, and an empty string is shown when no address is stored.
        if (st.versionAndroid >= 5) {
            psExtGps.setSummary(getString(R.string.pref_app_extgps_sum) + ". " + getString(R.string.act) + " "
                    + getPreferenceScreen().getSharedPreferences().getString(PREFS_APP_GPS_MAC, ""));
            psHeartMonitor.setSummary(getString(R.string.pref_hb_mac_sum) + ". " + getString(R.string.act) + " "
                    + getPreferenceScreen().getSharedPreferences().getString(PREFS_HR_MAC, ""));
        }
    }

    /**
     * Ignores which key changed and reruns actualiza, so every summary is rebuilt on each write.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        actualiza();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate before the activity goes away, so later
        // writes to the file no longer call back into it.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saves tipo alongside the framework state; onCreate reads it back under the same "tipo"
        // key.
        outState.putString("tipo", tipo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Each case handles one request code: 0 for the directory picker, 9119 for the external
        // GPS, and 91919 for the heart monitor.
        switch (requestCode) {

            case 0:
                // A cancelled pick or a null Intent leaves the stored directory unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // obtain the filename
                    String filename = data.getData().getPath();
                    if (filename != null && tipo != null) {
                        // A separator is appended so stored directories end with '/': a picked
                        // "/sdcard/maps" is stored as "/sdcard/maps/", ready to have a file name
                        // appended.
                        filename = filename + File.separator;
                        // setText persists the value, which fires onSharedPreferenceChanged and so
                        // refreshes the directory summary through actualiza.
                        if (tipo.equals("mapas"))
                            etMapas.setText(filename);
                        else if (tipo.equals("rutas"))
                            etRutas.setText(filename);
                        else if (tipo.equals("caches"))
                            etCaches.setText(filename);
                        else if (tipo.equals("cursor"))
                            etCursor.setText(filename);
                        else if (tipo.equals("wpts"))
                            etWpts.setText(filename);
                    }
                }
                break;
            // External GPS: the chosen Bluetooth address is stored under PREFS_APP_GPS_MAC.
            case 9119:

                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    // A colon at index 2 accepts the usual colon-separated address form, e.g.
                    // "00:11:22:33:44:55"; anything else is rejected with the wrong_mac toast and
                    // nothing is stored.
                    if (address != null && address.charAt(2) == ':') {
                        // commit writes synchronously, and the summary is also set directly with
                        // the same text that actualiza would build.
                        getPreferenceScreen().getSharedPreferences().edit().putString(PREFS_APP_GPS_MAC, address)
                                .commit();
                        psExtGps.setSummary(getString(R.string.pref_app_extgps_sum) + ". " + getString(R.string.act)
                                + " " + address);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.wrong_mac, Toast.LENGTH_LONG).show();
                }
                break;
            // Heart monitor: the same address check and storage as the GPS case, but under
            // PREFS_HR_MAC and with the heart monitor summary.
            case 91919:

                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    if (address != null && address.charAt(2) == ':') {
                        getPreferenceScreen().getSharedPreferences().edit().putString(PREFS_HR_MAC, address).commit();
                        psHeartMonitor.setSummary(getString(R.string.pref_hb_mac_sum) + ". " + getString(R.string.act)
                                + " " + address);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.wrong_mac, Toast.LENGTH_LONG).show();
                }
                break;

        }
    }
}
