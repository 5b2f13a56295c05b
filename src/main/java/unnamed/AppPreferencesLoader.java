/*
 * Reads the user's stored settings and writes them into the shared config object of the
 * application instance, turning unit choices, themes, folders, sensor addresses and alert options
 * into the fields the rest of the program reads. loadAllPreferences is the entry point. It loads
 * unit factors first, because later loaders scale or clamp stored values with them (endScale,
 * stepScale, alphaScale, arrowSize). It then loads folders, display, map, connection, track,
 * fitness-profile and speech settings, and finally copies the results onto alias fields. Several
 * loaders migrate or repair stored values by writing them back. Most methods read
 * Aplicacion.instance, so that instance must exist before any of them runs.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;

/**
 * Holds no state of its own: every result is stored either in Aplicacion.instance.config or back
 * into the SharedPreferences passed in.
 */
public class AppPreferencesLoader {

  /**
   * Rounds or converts a slope with a precision taken from arrowSize, which loadUnitPreferences
   * sets to 0, 1 or 2 according to the slope unit. It must therefore run after the units are
   * loaded; loadTrackPreferences passes it as the converter for mx_sp_gr.
   */
  public static double convertSlope(double slope) {
    int precision = Aplicacion.instance.config.arrowSize;
    return Rounding.convert(precision, 1, slope);
  }

  /**
   * Keeps a stored folder only when it lies under one of the external media folders; otherwise it
   * replaces the folder with the default directory plus directoryName and saves that replacement
   * under prefKey.
   */
  public final String resolveDirectoryPath(SharedPreferences prefs,
                                           String prefKey,
                                           String storedPath,
                                           String directoryName) {
    String[] externalPaths = SafFileUtils.getExternalMediaDirPaths(Aplicacion.instance);
    // A plain prefix test, so the first external path that the stored path starts with accepts it
    // unchanged; an empty array always leads to the fallback.
    for (String externalPath : externalPaths) {
      if (storedPath.startsWith(externalPath)) {
        return storedPath;
      }
    }

    String fallback = FileUtils.getDefaultDirectory().getAbsolutePath() + directoryName;
    // apply() writes asynchronously, so the new value is in memory at once but may reach disk
    // later; loadDirectoryPreferences ends with commit() when fallbacks are allowed.
    prefs.edit().putString(prefKey, fallback).apply();
    return fallback;
  }

  /**
   * Returns the folder stored under prefKey, or the app directory plus directoryName when nothing
   * is stored, always ending in the file separator. For example, "/sd/app/tracks" becomes
   * "/sd/app/tracks/", so callers can append file names directly.
   */
  public final String getDirectoryWithSeparator(SharedPreferences prefs,
                                                String prefKey,
                                                String directoryName,
                                                boolean allowResolveFallback) {

    String defaultDir = Aplicacion.instance.getAppDirectory() + directoryName;
    String path = prefs.getString(prefKey, defaultDir);
    // Only with allowResolveFallback is the path checked against the external media folders;
    // otherwise a stored path outside them is used as it is.
    if (allowResolveFallback) {
      path = resolveDirectoryPath(prefs, prefKey, path, directoryName);
    }

    String separator = File.separator;
    if (!path.endsWith(separator)) {
      path += separator;
    }
    return path;
  }

  /**
   * Order matters: units first (later loaders read endScale, stepScale, alphaScale and arrowSize),
   * then killed before loadTrackPreferences, which reads it for masked, and the alias copy last,
   * because it copies fields set by every earlier loader.
   */
  public void loadAllPreferences(SharedPreferences preferences) {
    // the application mode (app_mode), kept by the settings as ui_lite (basic) and ui_dummies (guided)
    SharedPreferences mode = Aplicacion.instance.getSharedPreferences("LOCALE", android.content.Context.MODE_PRIVATE);
    Aplicacion.instance.config.killed = mode.getBoolean("ui_lite", false);
    Aplicacion.instance.config.lazy = mode.getBoolean("ui_dummies", false);
    loadUnitPreferences(preferences);
    loadDirectoryPreferences(preferences, false);
    loadDisplayPreferences(preferences);
    loadMapPreferences(preferences);
    loadConnectionPreferences(preferences);
    loadTrackPreferences(preferences);
    // The fitness profile reads the same preferences once the unit and track values are in place.
    UserProfiles.applyFitnessModel(Aplicacion.instance.getAccount(), preferences);
    loadSpeechPreferences(preferences);
    copyUnitAndThemeAliases();
  }

  /**
   * Several screens read the values loaded above under other field names (altitudeFactor for
   * endScale, theme for pivotX ...). They are copied here so those readers see the settings.
   */
  public final void copyUnitAndThemeAliases() {
    // Pure field copying with no preference reads; calling it before the loaders have run would
    // copy stale or default values.
    AppConfig c = Aplicacion.instance.config;
    // altitude: factor from metres and its label
    c.altitudeFactor = c.altFactor = c.altitudeUnitFactor = c.endScale;
    c.altitudeUnit = c.altitudeUnitLabel = c.altUnit = c.accessibilityLabel;
    // distance: factor from metres to the chosen unit and its label
    c.distanceFactor = c.distanceScale = c.stepScale;
    c.distanceUnit = c.distanceUnitLabel = c.dateFormat;
    c.smallDistanceUnit = c.buttonText;
    // speed formatters and labels
    c.speedConverter = c.nestedStyle = c.speedScale;
    c.speedUnits = c.outerStyle = c.slowSpeedScale;
    c.primaryStyle = c.fastSpeedScale;
    c.speedUnit = c.speedUnitLabel = c.variant;
    c.speedFactor = c.slowSpeedScale.getValue();
    c.verticalSpeedUnit = c.leftScale;
    // angles, slopes, pressure, temperature
    c.angleUnit = c.bearingUnit = c.joinText;
    // the bearing factor, read by the measuring line as declination
    c.angleFactor = c.bottomScale;
    // The same value is stored once as a double and once narrowed to float, so small precision
    // differences are possible between the two.
    c.declination = (float) c.bottomScale;
    c.slopeUnit = c.arrowSize;
    c.slopeUnitLabel = c.kicker;
    c.pressureFactor = c.rightScale;
    c.pressureUnit = c.glyphText;
    c.tempFactor = c.fontSizeScale;
    c.tempUnit = c.hint;
    c.coordinateFormat = c.coordFormat = c.coordinatesFormat = c.gridFormat = c.leftMargin;
    // the length of the plus codes (coordinate format 8)
    c.locationCodeOption = c.knobColor;
    // alarm sounds of the exclusion zones and geofences (app_ringtone_excl, app_ringtone_geo)
    c.exclusionAlertSound = c.exclusionRingtone;
    c.geofenceAlertSound = c.rightText;
    // screen kept on (app_alw_lock); route segments in alternate colours (alt_rt_col)
    c.keepAwake = c.wavy;
    c.alternateSegmentColors = c.frozen;
    // colour of loaded tracks (color_trk_old_): the GPX reader's, as the KML reader's
    c.trackColor = c.defaultStrokeColor = c.joinCount;
    c.maxSlope = c.gradientRatio;
    // automatic export formats and upload targets of a finished track
    c.autoExportFormats = c.widthLabel;
    c.shareTargets = c.xLabel;
    // themes and the colour of toolbar icons
    c.theme = c.themeId = c.themeRes = c.themeResId = c.hoverIndex = c.activityFlavor = c.windowStyle = c.pivotX;
    c.dialogTheme = c.popupTheme = c.pressedIndex;
    c.iconColor = c.iconTintColor = c.tintColor = c.menuIconColor = c.navigationIconColor
        = c.listIconColor = c.toolbarForegroundColor = c.accentColor = c.buttonTint = c.alpha;
    // Light and dark flags are always opposite, both derived from reversed as set by the theme
    // switch in loadDisplayPreferences.
    c.isLightTheme = c.lightTheme = c.reversed;
    c.darkTheme = c.darkMode = !c.reversed;
    // sizes scaled by the screen density
    c.displayScale = c.scaleFactor = c.deviceScaleFactor = c.dashScale = c.userScaleFactor = c.velocity;
    c.routeLineWidth = c.elevated;
    c.quickScale = c.lineWidth = c.defaultStrokeWidth = c.opacity;
    // Taken from the default locale at the moment of the copy, so a locale change takes effect
    // only when this runs again.
    c.decimalSeparator = java.text.DecimalFormatSymbols.getInstance().getDecimalSeparator();
    // the settings profile in use (config.placeholder, set by ActivityProfiles), read under these names too
    c.placeHolder = c.preferencesName = c.prefsName = c.prefsContext = c.profile = c.profileName = c.context = c.placeholder;
    // map margins of the coverage checks (map_xmargin, map_ymargin); pre-zoom (app_prezoom)
    c.coverageMarginX = c.updateCount;
    c.coverageMarginY = c.vSpacing;
    c.defaultZoomOffset = c.spanCount;
    // fixed average speed of the time estimates (app_use_avgspeed, app_avgspeed) and its unit
    c.useFixedSpeed = c.bouncy;
    c.fixedSpeed = c.cutoff;
    c.xPath = c.underline;
    // waypoint name pattern (wp_n_pat1) for photo and voice notes; KML clamped to ground
    c.useCustomCamera = c.queued;
    c.autoHide = c.attached;
    // default waypoint type (def_wp_typ), shown by the waypoint settings
    c.defaultWaypointType = c.spinnerCount;
    // Mapsforge label language (mf_locale)
    c.mapsforgeLanguage = c.codeText;
  }

  /**
   * Loads every working folder with getDirectoryWithSeparator, except the second calibration
   * folder, which is optional and stored without a trailing separator. copyDirectoryAliases runs
   * at the end so the alias fields follow the new values.
   */
  public void loadDirectoryPreferences(SharedPreferences preferences, boolean allowResolveFallback) {
    Aplicacion app = Aplicacion.instance;

    app.config.footerText =
        getDirectoryWithSeparator(preferences, "dir_routes", AppConstants.DIR_ROUTES, allowResolveFallback);
    app.config.overlayText =
        getDirectoryWithSeparator(preferences, "dir_over", AppConstants.DIR_OVER, allowResolveFallback);
    app.config.message =
        getDirectoryWithSeparator(preferences, "dir_dem", AppConstants.DIR_DEM, allowResolveFallback);
    app.config.name =
        getDirectoryWithSeparator(preferences, "dir_styles", AppConstants.DIR_STYLES, allowResolveFallback);
    app.config.groupName =
        getDirectoryWithSeparator(preferences, "dir_calibration", AppConstants.DIR_CALIBRATION, allowResolveFallback);

    // A null default marks "never set", which is what separates the resolve branch from the
    // first-time setup branch below.
    app.config.headerText = preferences.getString("dir_calibration2", null);
    if (app.config.headerText != null) {
      if (allowResolveFallback) {
        app.config.headerText = resolveDirectoryPath(
            preferences,
            "dir_calibration2",
            app.config.headerText,
            AppConstants.DIR_CALIBRATION);
      }
    } else if (Aplicacion.instance.isScopedStorage()) {
      String[] externalPaths = SafFileUtils.getExternalMediaDirPaths(Aplicacion.instance);
      if (externalPaths.length > 1) {
        app.config.headerText = externalPaths[1] + AppConstants.DIR_CALIBRATION;
        File calibrationFile = new File(app.config.headerText);
        if (!calibrationFile.exists()) {
          // The result of mkdirs() is ignored; the path is saved even if the folder could not be
          // created.
          calibrationFile.mkdirs();
        }
        preferences.edit().putString("dir_calibration2", app.config.headerText).apply();
      }
    }

    app.config.iconName =
        getDirectoryWithSeparator(preferences, "dir_fotos", AppConstants.DIR_PHOTOS, allowResolveFallback);
    app.config.keyText =
        getDirectoryWithSeparator(preferences, "dir_cursor", AppConstants.DIR_CURSOR, allowResolveFallback);
    app.config.label =
        getDirectoryWithSeparator(preferences, "dir_customwpts", AppConstants.DIR_CUSTOM_WPTS, allowResolveFallback);
    app.config.jumpLabel =
        getDirectoryWithSeparator(preferences, "dir_caches", AppConstants.DIR_CACHES, allowResolveFallback);

    app.config.yLabel = preferences.getString("poi_map", null);
    app.config.zeroPadded = preferences.getBoolean("poi_sear", true);

    if (allowResolveFallback) {
      // A synchronous commit, run only in the fallback case, after the apply() calls made while
      // resolving paths.
      preferences.edit().commit();
    }
    copyDirectoryAliases();
  }

  /** The folders loaded above under the names other screens read them by. */
  public final void copyDirectoryAliases() {
    Aplicacion app = Aplicacion.instance;
    AppConfig c = app.config;
    String appDir = app.getAppDirectory();
    c.mapsDir = c.poisDir = c.cGpsAlmacen = c.groupName;
    c.tracksDir = c.defaultDir = c.importDir = c.startDirectory = c.exportFolder = c.footerText;
    c.overlaysDir = c.overlayText;
    c.demDir = c.demDirectory = c.demFolderPath = c.message;
    c.themesDir = c.name;
    c.cursorsDir = c.keyText;
    c.picturesDir = c.imageDirectory = c.recordingPath = c.mediaDir = c.iconName;
    if (appDir != null) {
      String base = appDir.endsWith(File.separator) ? appDir : appDir + File.separator;
      c.rootDirectory = c.appDir = c.dataDir = c.userDir = base;
      c.tempDir = appDir + AppConstants.TEMP_DIR;
    }
  }

  /**
   * Sets the map datum, the relief and overlay switches, the altitude range for relief shading,
   * the text and icon scales, the custom grid and the DEM zoom range.
   */
  public final void loadMapPreferences(SharedPreferences preferences) {
    Aplicacion app = Aplicacion.instance;

    CoordinateSystem defaultDatum = DatumRegistry.defaultDatum;
    String datumName = preferences.getString("datum_nombre", defaultDatum.name);
    String datumRegion = preferences.getString("datum_region", defaultDatum.region);
    CoordinateSystem datum = DatumRegistry.findDatum(datumName, datumRegion);
    // A stored datum name and region that no longer match a registered datum fall back to the
    // default datum instead of leaving the map without one.
    MapSource.setDatum(datum != null ? datum : defaultDatum);
    MapSource.refresh();

    app.config.vSpacing = PrefsHelper.getInt(preferences, "map_ymargin", 0);
    app.config.updateCount = PrefsHelper.getInt(preferences, "map_xmargin", 0);
    app.config.demSamplingStep = PrefsHelper.getInt(preferences, "relief_map_res", 4);
    app.config.nightMode = preferences.getBoolean("relief_map_mf", false);
    app.config.neutral = preferences.getBoolean("relief_map_mf2", false);
    app.config.showSlopeLayer = preferences.getBoolean("slopes_over", false);
    app.config.showReliefLayer = preferences.getBoolean("relief_over", false);
    app.config.showAspectLayer = preferences.getBoolean("aspect_over", false);
    app.config.sepia = preferences.getBoolean("mf_1t", false);
    app.config.forceLtr = preferences.getBoolean("mf_contours", false);
    app.config.urlText = preferences.getString("mb_key", null);
    app.config.xInverted = preferences.getBoolean("vs_sh_tool", true);
    app.config.yVisible = preferences.getBoolean("vtm_vwr", false);
    app.config.zeroBased = preferences.getBoolean("vtm_mfg", true);
    app.config.blurred = preferences.getBoolean("vtm_vwr_bu", true);
    app.config.flipped = preferences.getBoolean("skip_mapcheck", false);

    // The relief altitude limits are read with the altitude unit factor endScale; fontScale is the
    // upper limit (default 4000) and gamma the lower (default 0).
    app.config.fontScale = (float) PrefsHelper.getDoubleInRange(
        preferences,
        "max_relief_altitude",
        4000.0d,
        app.config.endScale,
        0.0d,
        Double.MAX_VALUE);
    app.config.gamma = (float) PrefsHelper.getDoubleInRange(
        preferences,
        "min_relief_altitude",
        0.0d,
        app.config.endScale,
        0.0d,
        Double.MAX_VALUE);

    // The range must be positive: with an upper limit of 1000 and a lower one of 1500 the
    // difference is -500, so both limits reset to 0..4000 and heightScale to 4000.
    app.config.heightScale = app.config.fontScale - app.config.gamma;
    if (app.config.heightScale <= 0.0f) {
      app.config.heightScale = 4000.0f;
      app.config.fontScale = 4000.0f;
      app.config.gamma = 0.0f;
    }

    app.config.zoomScale = PrefsHelper.getFloat(preferences, "maps_mapsforge_text", 1.0f);
    app.config.anchorOffset = PrefsHelper.getFloat(preferences, "maps_mapsforge_icon", 1.0f);
    app.config.baseline = PrefsHelper.getFloat(preferences, "mps_sc2", 1.0f);

    app.config.codeText = preferences.getString("mf_locale", "--");
    // "--" in the settings means no language is chosen; it is stored in config as "*".
    if ("--".equals(app.config.codeText)) {
      app.config.codeText = "*";
    }

    app.config.heavy = preferences.getBoolean("reportar_errores", true);
    app.config.utmZone = PrefsHelper.getInt(preferences, "force_utm", 0);
    app.config.sorted = preferences.getBoolean("map_wifi", true);
    app.config.flatten = preferences.getBoolean("trans_bar", false);
    app.config.justifyCenter = preferences.getBoolean("s_trans", false);
    app.config.kinetic = preferences.getBoolean("n_trns", false);

    String customGrid = preferences.getString("cust_grid", null);
    if (customGrid != null && !customGrid.isEmpty()) {
      Object[] parsed = GridParser.parse(customGrid);
      // Both the datum and the projection must parse before either is applied, so a half-valid
      // grid string changes nothing.
      if (parsed[0] != null && parsed[1] != null) {
        MapSource.setCustomDatum((CoordinateSystem) parsed[0]);
        MapSource.setCustomProjection((Projection) parsed[1]);
      }
    }

    app.config.inset = PrefsHelper.getInt(preferences, "min_dem_z", 9);
    app.config.jumpDelay = PrefsHelper.getInt(preferences, "max_dem_z", 16);
    // Keeps the DEM zoom range ordered: with min 12 and max 10, max becomes 12 and is saved back
    // as a string.
    if (app.config.jumpDelay < app.config.inset) {
      app.config.jumpDelay = app.config.inset;
      preferences.edit().putString("max_dem_z", String.valueOf(app.config.inset)).apply();
    }

    app.config.hardwareAccelerated = preferences.getBoolean("and_geopdf", false);
    app.config.fitToWidth = preferences.getBoolean("k_m_i_p", true);
    app.config.keyed = preferences.getBoolean("maps_limit_z", false);
    app.config.negative = preferences.getBoolean("nasa_dem", false);
    app.config.overflow = preferences.getBoolean("col_ngt", false);
  }

  public final void loadConnectionPreferences(SharedPreferences preferences) {
    Aplicacion app = Aplicacion.instance;

    // Each external device is kept only when its stored address passes the 17-character check; an
    // empty result disables the matching feature flag.
    app.config.tracking = getBluetoothAddressPreference(preferences, "externalGps");
    app.config.subtitle = !app.config.tracking.isEmpty();
    app.config.caption = getBluetoothAddressPreference(preferences, "externalAis");
    app.config.aisEnabled = !app.config.caption.isEmpty();

    String nmeaSource = preferences.getString("nmea_source", "IP");
    app.config.elastic = "IP".equals(nmeaSource);
    // The Bluetooth NMEA source counts only when an AIS device address is also configured.
    app.config.forced = "BT".equals(nmeaSource) && app.config.aisEnabled;
    app.config.gated = "USB".equals(nmeaSource);
    app.config.dialogTitle = preferences.getString("ais_ip", "ais1.shipraiser.net:6492");

    app.config.basic = preferences.getBoolean("no_int_gps", false);
    app.config.muted = preferences.getBoolean("gps_fix", false);
    app.config.recycled = preferences.getBoolean("f_o_sss", false);
    app.config.zOffset = PrefsHelper.getFloat(preferences, "man_dcli", 0.0f);

    // The low-energy sensors are read only on devices that report Bluetooth LE; otherwise their
    // fields and flags keep their previous values.
    if (Aplicacion.instance.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      app.config.query = getBluetoothAddressPreference(preferences, "heartMonitorLE");
      app.config.rtl = !app.config.query.isEmpty();

      app.config.value = getBluetoothAddressPreference(preferences, "cscLE");
      app.config.wordBreak = getBluetoothAddressPreference(preferences, "cscLE2");
      // The two cadence/speed addresses fill each other in: if only one is set, both end up with
      // it, so xHidden is true whenever either is configured.
      if (app.config.wordBreak.isEmpty()) {
        app.config.wordBreak = app.config.value;
      } else if (app.config.value.isEmpty()) {
        app.config.value = app.config.wordBreak;
      }
      app.config.xHidden = !app.config.value.isEmpty();

      app.config.zone = getBluetoothAddressPreference(preferences, "cycleLE");
      app.config.allCaps = !app.config.zone.isEmpty();

      app.config.unitLabel = getBluetoothAddressPreference(preferences, "barteLE");
      app.config.sticky = !app.config.unitLabel.isEmpty();

      app.config.rawText = getBluetoothAddressPreference(preferences, "tempeLE");
      app.config.pinned = !app.config.rawText.isEmpty();

      // jagged becomes true when any of the four tyre-pressure addresses is set; each later check
      // ORs into the earlier result.
      app.config.localeTag = getBluetoothAddressPreference(preferences, "tpms1LE");
      app.config.jagged = !app.config.localeTag.isEmpty();

      app.config.mimeType = getBluetoothAddressPreference(preferences, "tpms2LE");
      app.config.jagged = app.config.jagged || !app.config.mimeType.isEmpty();

      app.config.nameSuffix = getBluetoothAddressPreference(preferences, "tpms3LE");
      app.config.jagged = app.config.jagged || !app.config.nameSuffix.isEmpty();

      app.config.outlineText = getBluetoothAddressPreference(preferences, "tpms4LE");
      app.config.jagged = app.config.jagged || !app.config.outlineText.isEmpty();
    }

    app.config.toggled = preferences.getBoolean("wear_bpm", false);
    app.config.keyboardVisible = preferences.getBoolean("auto_ant", false);
    app.config.varioEnabled = preferences.getBoolean("vario_on", false);
    app.config.aprsEnabled = preferences.getBoolean("aprs_on", false);
    app.config.aisOn = preferences.getBoolean("ais_on", false);
    app.config.gpsExtRetry = preferences.getBoolean("gps_extretry", false);
    app.config.okmapEnabled = preferences.getBoolean("okmap_on", false);
    app.config.gpsGateEnabled = preferences.getBoolean("gpsgate_on", false);
    app.config.traccarEnabled = preferences.getBoolean("traccar_on", false);
    app.config.gpsiesEnabled = !preferences.getString("gpsies_pin", "").isEmpty();
    // Called with null between the two service checks; its effect depends on ExternalServices.
    ExternalServices.configure(null);
    app.config.mapMyTracksEnabled = !preferences.getString("mapmytracks_user", "").isEmpty();

    app.config.antHrmId = PrefsHelper.getInt(preferences, "ant_hrmid", 0);
    app.config.antSdmId = PrefsHelper.getInt(preferences, "ant_sdmid", 0);
    app.config.antBikeId = PrefsHelper.getInt(preferences, "ant_bikid", 0);
    app.config.antBike3Id = PrefsHelper.getInt(preferences, "ant_bik3id", 0);
    app.config.antBike2Id = PrefsHelper.getInt(preferences, "ant_bik2id", 0);
    app.config.antTempId = PrefsHelper.getInt(preferences, "ant_tempid", 0);
    app.config.antBikePowerId = PrefsHelper.getInt(preferences, "ant_bikpowerid", 0);
    // ANT+ counts as enabled when the seven device ids do not sum to zero; with all defaults (0)
    // it stays off.
    app.config.antEnabled = app.config.antHrmId + app.config.antSdmId + app.config.antBikeId
        + app.config.antBike3Id + app.config.antBike2Id + app.config.antTempId
        + app.config.antBikePowerId != 0;

    app.config.gpsBarometer = preferences.getBoolean("gps_barometer", false);
    app.config.xLocked = preferences.getBoolean("wpt_lar", false);
    // The fused location option needs both the services check on the app and the user's switch.
    app.config.fusedGps = app.isServicesAvailable() && preferences.getBoolean("fuse_gps", false);
    // A case-insensitive match against the manufacturer reported by the platform.
    app.config.huaweiDevice = "huawei".equalsIgnoreCase(Build.MANUFACTURER);

    // Sensors are started automatically only when at least one sensor is configured.
    app.config.autoSensors =
        (app.config.autoSensorsForced || preferences.getBoolean("auto_sens", false))
            && (app.config.rtl || app.config.xHidden || app.config.allCaps || app.config.antEnabled);

    app.config.vibratePhone = preferences.getBoolean("v_phn", true);
    app.config.wearBarEnabled = preferences.getBoolean("w_bar_on", false);
    app.config.wearBarActive = app.config.wearBarEnabled || DeviceFeatures.isSupported();
    app.config.thresholdAlert = preferences.getBoolean("th_al", true);
    app.config.nightLevel = PrefsHelper.getFloat(preferences, "nght_lev", 15.0f);
    app.config.autoNightMode = preferences.getBoolean("at_ng_mod", false);
  }

  /**
   * Shuts the speech engine down first, then reloads alert sounds, speech switches, distance and
   * altitude intervals and the per-metric speech settings, and finally registers the metric
   * speaker with the track logger.
   */
  public final void loadSpeechPreferences(SharedPreferences preferences) {
    Aplicacion app = Aplicacion.instance;
    TtsSpeaker.getInstance().shutdown();

    app.config.notes = preferences.getString("app_ringtone", null);
    app.config.optionTitle = preferences.getString("app_ringtone_hrm", null);
    app.config.prefix = preferences.getString("app_ringtone_far", null);
    app.config.quote = preferences.getString("app_ringtone_wpt", null);
    app.config.rightText = preferences.getString("app_ringtone_geo", null);
    app.config.exclusionRingtone = preferences.getString("app_ringtone_excl", null);

    app.config.transparent = preferences.getBoolean("enable_tts", false);
    app.config.unread = preferences.getBoolean("hm_zone", false);
    app.config.writable = preferences.getBoolean("enable_tts_wpts", true);
    app.config.farFromRouteTts = preferences.getBoolean("enable_tts_lejos_ruta", true);
    app.config.xAnimated = preferences.getBoolean("enable_tts_wpts_name", true);
    app.config.yDirty = preferences.getBoolean("enable_tts_wpts_desc", false);
    app.config.zebra = preferences.getBoolean("app_sonido_wpt", true);

    // The default is one distance unit in metres: with km, alphaScale is 0.001 so the default is
    // 1000. The value is read with the distance factor stepScale.
    app.config.delayMs =
        (int) PrefsHelper.getDoubleInRange(preferences, "tts_dist", 1.0d / app.config.alphaScale, app.config.stepScale, 0.0d, 0.0d);
    // Zero means "off": it becomes Integer.MAX_VALUE, an interval that is never reached.
    if (app.config.delayMs == 0) {
      app.config.delayMs = Integer.MAX_VALUE;
    }

    app.config.maxValue =
        (int) PrefsHelper.getDoubleInRange(preferences, "tts_alt1", 0.0d, app.config.endScale, 0.0d, 0.0d);
    // Same rule for the altitude interval: 0 turns it into Integer.MAX_VALUE.
    if (app.config.maxValue == 0) {
      app.config.maxValue = Integer.MAX_VALUE;
    }

    app.config.cancelable = preferences.getBoolean("volume_max", true);
    app.config.enforced = preferences.getBoolean("app_vibrate", true);

    // the spoken messages, their switches and order (ActivityTTSSorted), spoken while recording
    for (DashboardMetric m : DashboardMetric.allMetrics()) {
      m.enabled = preferences.getBoolean(m.ttsKey, m.enabled);
      m.slot = preferences.getInt(m.ttsKey + "_slot", m.slot);
    }
    // Registration runs on every reload, after the metric settings above are in place.
    TrackLogger.getInstance().addTrackListener(MetricSpeaker.instance);
  }

  /**
   * Loads track recording, export and naming options, migrates the old automatic GPX/KML switches
   * into the auto_export list and clamps a few values to their lower limits.
   */
  public final void loadTrackPreferences(SharedPreferences preferences) {
    Aplicacion app = Aplicacion.instance;

    app.config.gapSize = PrefsHelper.getInt(preferences, "app_autobk", 7);
    app.config.creationTime = PrefsHelper.getLong(preferences, "multi_time", 60000L);
    // The period has a floor of 15000 ms; the default is 60000 ms.
    if (app.config.creationTime < 15000L) {
      app.config.creationTime = 15000L;
    }

    app.config.openRouteCreation = preferences.getBoolean("track_pidedatos", false);
    // The default track type name comes from type 0, so an unset preference parses back to that
    // type.
    String defaultTypeString = ColorNames.typeName(0);
    String prefType = preferences.getString("track_def_track_type", defaultTypeString);
    app.config.eventCount = ColorNames.parseType(prefType);
    app.config.attached = preferences.getBoolean("kml_clamptoground", false);
    app.config.bordered = preferences.getBoolean("kmz_track", true);
    app.config.collapsed = preferences.getBoolean("kmz_path", true);
    app.config.dismissed = preferences.getBoolean("kmz_compress", false);
    app.config.bufferSize = PrefsHelper.getInt(preferences, "kmz_max_dim", 1024);
    app.config.dateInFileName = preferences.getBoolean("append_date", true);

    app.config.widthLabel = preferences.getString("auto_export", "");
    app.config.xLabel = preferences.getString("auto_integration", "");

    boolean gpxEnabled = preferences.getBoolean("app_autogpx", false);
    boolean kmlEnabled = preferences.getBoolean("app_autokml", false);
    // One-time migration: enabled old switches add their format to auto_export unless already
    // listed, then both switches are saved as false so this runs only once. For example "KMZ" with
    // GPX enabled becomes "KMZ, GPX".
    if (gpxEnabled || kmlEnabled) {
      StringBuilder newFormats = new StringBuilder("");
      if (gpxEnabled && !app.config.widthLabel.contains("GPX")) {
        newFormats.append(app.config.widthLabel.isEmpty() ? "GPX " : ", GPX");
      }
      if (kmlEnabled && !app.config.widthLabel.contains("KML")) {
        newFormats.append(newFormats.length() == 0 && app.config.widthLabel.isEmpty() ? "KML " : ", KML");
      }
      app.config.widthLabel = app.config.widthLabel + newFormats;
      preferences.edit().putString("auto_export", app.config.widthLabel).apply();
      preferences.edit().putBoolean("app_autogpx", false).apply();
      preferences.edit().putBoolean("app_autokml", false).apply();
    }

    app.config.offsetY = PrefsHelper.getInt(preferences, "z_m_wp", 0);
    app.config.progress = PrefsHelper.getInt(preferences, "z_m_wpn", 0);
    app.config.hovered = preferences.getBoolean("dashboard_totales", true);
    app.config.lowered = preferences.getBoolean("sh_m_m", true);
    app.config.tinted = preferences.getBoolean("sh_tbns", false);
    app.config.viewportHeight = PrefsHelper.getInt(preferences, "tk_alal", 0);
    app.config.waiting = preferences.getBoolean("do_drv_wf", true);
    app.config.queued = preferences.getBoolean("wp_n_pat1", false);

    // When the pattern switch is off, resourceName keeps whatever value it had before.
    if (app.config.queued) {
      app.config.resourceName = preferences.getString("wp_n_pat", "{id}");
    }

    app.config.scrollable = preferences.getBoolean("lo_pic", true);
    app.config.geotagPhotos = preferences.getBoolean("add_exif_e", false);
    app.config.trimmed = preferences.getBoolean("add_exif_f", false);
    app.config.highAccuracyGps = preferences.getBoolean("high_gps", false);
    // The stored value is scaled by 0.15 as a float widened to double, so the default 1.0 gives
    // about 0.15.
    app.config.minMovingSpeed = PrefsHelper.getDouble(preferences, "track_sen_nomov", 1.0d) * 0.15000000596046448;
    app.config.sicamiSync = preferences.getBoolean("full_sync_sica", false);
    app.config.jumpOnClick = preferences.getBoolean("smot_alt", false);
    app.config.kernelSize = PrefsHelper.getInt(preferences, "smot_alt_val", 8);
    app.config.lit = preferences.getBoolean("oc_cam", false);
    // The partner option is hidden in the basic mode read in loadAllPreferences, whatever is
    // stored.
    app.config.masked = !Aplicacion.instance.config.killed && preferences.getBoolean("show_partner", true);
    app.config.nonClickable = preferences.getBoolean("match_osm_ic", true);
    app.config.ordered = preferences.getBoolean("om_brouter_pf", true);
    app.config.zClip = preferences.getBoolean("om_brouter_all", false);
    app.config.gradientRatio =
        PrefsHelper.getConvertedDouble(
            preferences,
            "mx_sp_gr",
            25.0d,
            AppPreferencesLoader::convertSlope,
            0.0d,
            0.0d,
            "_v");
    // A zero or negative converted slope limit falls back to 25.
    if (app.config.gradientRatio <= 0.0) {
      app.config.gradientRatio = 25.0d;
    }

    app.config.quitOnBack = preferences.getBoolean("mx_sp_gr_ex", false);
    app.config.fastPath = preferences.getBoolean("skp_dirs", false);
    app.config.alternateSlopeColors = preferences.getBoolean("slp_sky", false);
    app.config.spinnerCount = preferences.getInt("def_wp_typ", 1);
    app.config.upright = preferences.getBoolean("re_shc_rut", false);
    app.config.wide = preferences.getBoolean("gpx_add_dc", true);
    // Stored negated: the switch on gives xDrag false.
    app.config.xDrag = !preferences.getBoolean("exp_climber", false);
    app.config.askShortTrack = preferences.getBoolean("track_short", true);
    app.config.autoStart = preferences.getBoolean("new_graph_stl", true);
    app.config.bottomVisible = preferences.getBoolean("op_au_slp", false);
    app.config.garminV2 = preferences.getBoolean("use_v2_garmin", true);
  }

  /**
   * Loads dashboard, colour, line-width and screen options, then resolves the theme: it picks the
   * style resources, sets reversed for light themes and derives the text, accent and dashboard
   * colours from that choice.
   */
  public final void loadDisplayPreferences(SharedPreferences preferences) {
    Aplicacion app = Aplicacion.instance;
    Resources resources = app.getResources();

    app.config.unlimited = preferences.getBoolean("app_led", false);
    app.config.weighted = preferences.getBoolean("dashboard_upper", false);
    // Enum valueOf throws IllegalArgumentException when the stored name is not a DataKeys
    // constant; "NULO" is the default for empty slots.
    app.config.segments[0] =
        DataRegistry.DataKeys.valueOf(preferences.getString("dashboard_upper_leftN", "NULO"));
    app.config.segments[1] =
        DataRegistry.DataKeys.valueOf(preferences.getString("dashboard_upper_centerN", "NULO"));
    app.config.segments[2] =
        DataRegistry.DataKeys.valueOf(preferences.getString("dashboard_upper_rightN", "NULO"));

    app.config.spanCount = PrefsHelper.getInt(preferences, "app_prezoom", 0);
    app.config.horizontalPadding = preferences.getInt("color_trk_act_", Color.RED);
    app.config.indent = preferences.getInt("color_trk_act2_", Color.GREEN);
    app.config.lineSpacing = preferences.getInt("color_letter_", Color.BLACK);

    app.config.selectedIndex = -1;
    // Widths and text sizes are stored unscaled and multiplied by velocity, which this class reads
    // but never sets; it must be set before this runs.
    app.config.opacity = PrefsHelper.getFloat(preferences, "grueso_path", 4.0f) * app.config.velocity;
    app.config.nudge = PrefsHelper.getFloat(preferences, "dashboard_letersize", 16.0f) * app.config.velocity / 2.0f;
    app.config.swipeEnabled = preferences.getBoolean("app_wpt_pin", false);
    app.config.joinCount = preferences.getInt("color_trk_old_", Color.BLUE);
    app.config.frozen = preferences.getBoolean("alt_rt_col", false);
    app.config.gridStep = ColorUtils.toColor(app.config.joinCount);
    app.config.knobSize = preferences.getInt("color_trk_old2_", -2031);
    app.config.handleSize = ColorUtils.toColor(app.config.knobSize);
    app.config.elevated =
        PrefsHelper.getFloat(preferences, "grueso_route", 4.0f) * app.config.velocity;
    app.config.rotation =
        PrefsHelper.getFloat(preferences, "grueso_route2", 4.0f) * app.config.velocity;
    app.config.circleStrokeWidth =
        PrefsHelper.getFloat(preferences, "grueso_circs", 2.0f) * app.config.velocity;

    DashboardSettings.load(preferences);

    app.config.dropShadow = preferences.getBoolean("app_vibra", true);
    app.config.hideStatusBar = preferences.getBoolean("app_nostatusbar", false);
    app.config.wavy = preferences.getBoolean("app_alw_lock", false);

    int wakeScreen = PrefsHelper.getInt(preferences, "app_wake_screen", 10);
    // Only the value 1 selects 6; any other value, including the default 10, selects 10.
    app.config.maxRetries = (wakeScreen == 1) ? 6 : 10;

    app.config.primed = preferences.getBoolean("sh_w_lc", true);
    app.config.warned = preferences.getBoolean("sh_w_lca", false);
    // Unlocking the display requires primed as well as its own switch.
    app.config.mutable = app.config.primed && preferences.getBoolean("app_unlock_display", false);
    app.config.showWaypointNames = preferences.getBoolean("app_wpt_name", false);

    int themeId = PrefsHelper.getInt(preferences, "app_theme", 3);
    // Theme 0 is rewritten to 1 and saved, so later loads never see 0.
    if (themeId == 0) {
      preferences.edit().putString("app_theme", "1").apply();
      themeId = 1;
    }
    app.config.numStops = themeId;

    // Theme 3 follows the system night mode: night off gives 2 (light), night on gives 1 (dark).
    // An undefined night mode leaves 3, which goes to the default branch.
    if (themeId == 3) {
      int currentMode = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      if (currentMode == Configuration.UI_MODE_NIGHT_NO) {
        themeId = 2;
      } else if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
        themeId = 1;
      }
    }

    final boolean autoTheme;
    final int colorPrimary;
    switch (themeId) {
      // Unknown themes, including an undecided 3, leave the style fields and reversed as they were
      // and give autoTheme false and colorPrimary 0.
      default:
        autoTheme = false;
        colorPrimary = 0;
        break;
      case 2:
        // Tema claro.
        app.config.pressedIndex = R.style.MyThemeDialogCustomL;
        app.config.pivotX = R.style.AppThemeNoActionBarLight;
        app.config.actionBarTheme = R.style.AppThemeActionBarLight;
        app.config.reversed = true;
        autoTheme = true;
        colorPrimary = resources.getColor(R.color.base_d);
        break;
      case 0:
      case 1:
        // Tema oscuro.
        app.config.pressedIndex = R.style.MyThemeDialogCustomD;
        app.config.pivotX = R.style.AppThemeNoActionBar;
        app.config.actionBarTheme = R.style.AppThemeActionBar;
        app.config.reversed = false;
        autoTheme = false;
        colorPrimary = resources.getColor(R.color.base_l);
        break;
    }

    app.config.endColor = resources.getColor(R.color.base_t_d);
    app.config.fillColor = resources.getColor(R.color.base_t_l);
    // Light and dark themes swap the two base text colours and the accent pair, so alpha always
    // holds the colour matching the chosen theme.
    if (app.config.reversed) {
      app.config.alpha = app.config.endColor;
      app.config.borderWidth = app.config.fillColor;
      app.config.gridColor = resources.getColor(R.color.color_primary_dark);
      app.config.highlightColor = resources.getColor(R.color.color_accent);
    } else {
      app.config.alpha = app.config.fillColor;
      app.config.borderWidth = app.config.endColor;
      app.config.gridColor = resources.getColor(R.color.color_accent);
      app.config.highlightColor = resources.getColor(R.color.color_primary_dark);
    }
    app.config.activeIndex = preferences.getInt("grap_bg2", 0xEEFFFFFF);
    // The default graph background 0xEEFFFFFF is turned into 0xEE000000 on dark themes; any other
    // stored colour is kept.
    if (app.config.activeIndex == 0xEEFFFFFF && !app.config.reversed) {
      app.config.activeIndex = 0xEE000000;
    }

    app.config.cornerRadius = app.config.alpha;
    app.config.duration = app.config.borderWidth;
    app.config.iconTint = ColorStateList.valueOf(app.config.endColor);
    app.config.jointColor = ColorStateList.valueOf(app.config.fillColor);

    // xOffset encodes the dashboard colour source: 1 for the light theme, 0 for the others, 2 for
    // a custom colour.
    if (preferences.getBoolean("app_theme_dash", true)) {
      app.config.xOffset = autoTheme ? 1 : 0;
      app.config.zIndex = colorPrimary;
    } else {
      app.config.xOffset = 2;
      // ORing with 0xFF000000 forces the custom colour to be fully opaque, whatever alpha was
      // stored.
      app.config.zIndex = PrefsHelper.getInt(preferences, "dashboard_colordash4", 15196898) | 0xFF000000;
    }

    app.config.yOffset = preferences.getInt("cust_dash", app.config.endColor);
    app.config.animated = preferences.getBoolean("cust_dash_bt", true);
    app.config.backgroundEnabled = preferences.getBoolean("cust_dash_act", false);

    app.config.timeoutMs = PrefsHelper.getInt(preferences, "maxpunt_pint", 4000);
    // The point limit has a floor of 1000; the default is 4000.
    if (app.config.timeoutMs < 1000) {
      app.config.timeoutMs = 1000;
    }

    app.config.tappable = preferences.getBoolean("show_track_d", true);
    app.config.glowing = preferences.getBoolean("s_graph", true);
    app.config.hasMenu = preferences.getBoolean("s_graph_n", true);
    app.config.lineMultiplier = PrefsHelper.getFloat(preferences, "txt_mult", 1.0f);
    app.config.emphasized = preferences.getBoolean("scale_kmz", true);
    app.config.fadeAlpha =
        app.config.velocity * PrefsHelper.getFloat(preferences, "scale_kmz_val2", 40.0f);
    app.config.grid = preferences.getBoolean("dashboard_hide", false);
    app.config.autoRetry = preferences.getBoolean("dh_nav", true);
    app.config.fillEnabled = preferences.getBoolean("app_immers", false);
    // The notch option counts only in immersive mode.
    app.config.gravityCentered =
        app.config.fillEnabled && preferences.getBoolean("m_notch1", false);
    app.config.removable = preferences.getBoolean("wp_clus", true);
    app.config.jitter = preferences.getBoolean("circle_center", false);
    app.config.keepScreenOn = preferences.getBoolean("drawcircles", false);
    app.config.loading = preferences.getBoolean("circle_wpt", false);
    app.config.keepAlive = preferences.getBoolean("sar_app_on", false);
  }

  /**
   * Reads the chosen units and derives the conversion factors and labels other loaders and alias
   * copies use, migrating two old unit spellings and the old coordinate format keys along the way.
   */
  public void loadUnitPreferences(SharedPreferences preferences) {
    Aplicacion app = Aplicacion.instance;

    app.config.zLabel = preferences.getString("units_alt", "m");
    app.config.uri = preferences.getString("units_speed", "km/h");
    app.config.contentDescription = preferences.getString("units_dist", "km");
    app.config.fontFamily = preferences.getString("units_v_speed", "m/s");
    app.config.glyphText = preferences.getString("barometer_units", "mbar");
    // "mb" and "kpa" are older spellings; they are normalised and saved so later reads see the
    // current form.
    if (app.config.glyphText.equals("mb")) {
      app.config.glyphText = "mbar";
      preferences.edit().putString("barometer_units", app.config.glyphText).apply();
    }
    app.config.imageUri = preferences.getString("tire_units", "kPa");
    if (app.config.imageUri.equals("kpa")) {
      app.config.imageUri = "kPa";
      preferences.edit().putString("tire_units", app.config.imageUri).apply();
    }
    app.config.hint = preferences.getString("temp_units", "\u00B0C");
    app.config.joinText = preferences.getString("bearing_units", "\u00B0");
    app.config.kicker = preferences.getString("slope_units", "\u00B0");

    app.config.tirePressureAlarm = preferences.getFloat("press_alarm0", 0.0f);
    // Only the doubled-degree bearing unit gets the fixed factor; every other unit uses 1.
    if (app.config.joinText.equals("\u00B0\u00B0")) {
      app.config.bottomScale = 17.777777778;
    } else {
      app.config.bottomScale = 1.0d;
    }
    // arrowSize encodes the slope unit for convertSlope: 2 for the doubled-degree symbol, 1 for
    // percent, 0 otherwise.
    switch (app.config.kicker) {
      case "\u00B0\u00B0":
        app.config.arrowSize = 2;
        break;
      case "%":
        app.config.arrowSize = 1;
        break;
      default:
        app.config.arrowSize = 0;
        break;
    }

    if (!app.config.glyphText.equals("mbar")) { //"mmHg"
      app.config.rightScale = 0.750061683d;
    } else {
      app.config.rightScale = 1d;
    }

    // Any unit other than "m" is treated as feet: factor 3.2808399, so 100 m shows as about 328.
    if (app.config.zLabel.equals("m")) {
      app.config.endScale = 1d;
      app.config.accessibilityLabel = app.getString(R.string.u_m);
    } else {//pie
      app.config.endScale = 3.2808399;
      app.config.accessibilityLabel = app.getString(R.string.u_ft);
    }

    // Vertical speed factors from m/s: m/min multiplies by 60, so 1 m/s shows as 60; unknown units
    // use 1.
    switch (app.config.fontFamily) {
      case "m/min":
        app.config.leftScale = 60d;
        break;
      case "ft/s":
        app.config.leftScale = 3.2808399;
        break;
      case "ft/min":
        app.config.leftScale = 196.850394;
        break;
      default:
        app.config.leftScale = 1d;
    }

    // Any tyre unit other than psi or kPa uses 0.00001.
    switch (app.config.imageUri) {
      case "psi":
        app.config.topScale = 0.000145038;
        break;
      case "kPa":
        app.config.topScale = 0.001d;
        break;
      default:
        app.config.topScale = 0.00001d;
    }

    app.config.buttonText = preferences.getString("units_altura_persona", "cm");
    if ("cm".equals(app.config.buttonText)) {
      app.config.startScale = 100d;
    } else {//pie
      app.config.startScale = 39.3700787;
    }

    int typeScale;
    double factS, factD;
    // Pace units (min/km, and by default anything else such as min/mi) set typeScale 1, so
    // speedScale uses the hours-minutes formatter; plain speed units use the slow scale. factS
    // turns m/s into the shown speed, e.g. 3.6 for km/h, so 10 m/s shows as 36.
    switch (app.config.uri) {
      case "km/h":
        app.config.paceUnit = "min/km";
        app.config.underline = app.config.uri;
        app.config.variant = app.getString(R.string.u_km_h);
        app.config.watermark = app.getString(R.string.u_km_s);
        typeScale = 0;
        factD = 16.6666666;
        factS = 3.6;
        break;
      case "mph":
        app.config.paceUnit = "min/mi";
        app.config.underline = app.config.uri;
        app.config.variant = app.getString(R.string.u_mi_h);
        app.config.watermark = app.getString(R.string.u_mi_s);
        typeScale = 0;
        factD = 26.82240001;
        factS = 2.236936291;
        break;
      case "kn":
        app.config.paceUnit = "min/km";
        app.config.underline = app.config.uri;
        app.config.variant = app.getString(R.string.u_knots);
        app.config.watermark = app.getString(R.string.u_km_s);
        typeScale = 0;
        factD = 30.8666667;
        factS = 1.943844492;
        break;
      case "min/km":
        app.config.paceUnit = app.config.uri;
        app.config.underline = "km/h";
        app.config.variant = app.getString(R.string.u_km_h);
        app.config.watermark = app.getString(R.string.u_km_s);
        typeScale = 1;
        factD = 16.6666666;
        factS = 3.6;
        break;
      default:
        app.config.paceUnit = app.config.uri;
        app.config.underline = "mph";
        app.config.variant = app.getString(R.string.u_mi_h);
        app.config.watermark = app.getString(R.string.u_mi_s);
        typeScale = 1;
        factD = 26.82240001;
        factS = 2.236936291;
        break;
    }
    app.config.fastSpeedScale = new HoursMinutesFormat();
    app.config.slowSpeedScale = new SpeedScaleSlow();
    // Both formatters are always created and given their factors; typeScale only chooses which one
    // speedScale points to.
    app.config.speedScale = (typeScale == 1) ? app.config.fastSpeedScale : app.config.slowSpeedScale;
    app.config.fastSpeedScale.setValue(factD);
    app.config.slowSpeedScale.setValue(factS);

    switch (app.config.contentDescription) {
      case "km":
        typeScale = 1;
        break;
      case "NM":
        typeScale = 2;
        break;
      case "mi":
        typeScale = 3;
        break;
      case "yd":
        typeScale = 4;
        break;
      case "m":
        typeScale = 5;
        break;
      case "ft":
        typeScale = 6;
        break;
      default:
        typeScale = 0;
        break;
    }
    // An unknown distance unit gives typeScale 0, which matches no case, so the distance label,
    // factors and errorText keep their previous values. Yards and feet take the mile factor for
    // alphaScale and errorText "mi"; metres take kilometres.
    switch (typeScale) {
      case 1:
        app.config.dateFormat = app.getString(R.string.u_km);
        app.config.stepScale = 0.001;
        app.config.alphaScale = 0.001;
        app.config.errorText = app.config.contentDescription;
        break;
      case 2:
        app.config.dateFormat = app.getString(R.string.u_nm);
        app.config.stepScale = 0.000539956803;
        app.config.alphaScale = 0.000539956803;
        app.config.errorText = app.config.contentDescription;
        break;
      case 3:
        app.config.dateFormat = app.getString(R.string.u_mi);
        app.config.stepScale = 0.000621371192;
        app.config.alphaScale = 0.000621371192;
        app.config.errorText = app.config.contentDescription;
        break;
      case 4:
        app.config.dateFormat = app.getString(R.string.u_yd);
        app.config.stepScale = 1.093613298;
        app.config.alphaScale = 0.000621371192;
        app.config.errorText = "mi";
        break;
      case 5:
        app.config.dateFormat = app.getString(R.string.u_m);
        app.config.stepScale = 1d;
        app.config.alphaScale = 0.001;
        app.config.errorText = "km";
        break;
      case 6:
        app.config.dateFormat = app.getString(R.string.u_ft);
        app.config.stepScale = 3.2808399;
        app.config.alphaScale = 0.000621371192;
        app.config.errorText = "mi";
        break;
    }
    // Fahrenheit uses 1.8, the size of one Celsius degree in Fahrenheit degrees; the temperature
    // correction is then read with that factor.
    app.config.fontSizeScale = (app.config.hint.equals("\u00B0F")) ? 1.8f : 1f;
    app.config.scrollOffset =
        (float)
            PrefsHelper.getDoubleInRange(
                preferences,
                "temp_corr",
                0d,
                app.config.fontSizeScale,
                0d,
                0d);
    app.config.jitterAmount =
        PrefsHelper.getDoubleInRange(
            preferences,
            "the_alt_val3",
            4.0d,
            app.config.endScale,
            4.0d,
            Double.MAX_VALUE);
    app.config.autoDistance =
        PrefsHelper.getDoubleInRange(
            preferences,
            "app_autodist",
            0.0d,
            app.config.stepScale,
            0.0d,
            0.0d);
    app.config.limit =
        PrefsHelper.getDoubleInRange(
            preferences,
            "app_autoalt",
            0.0d,
            app.config.endScale,
            0.0d,
            0.0d);

    int intCoords = PrefsHelper.getInt(preferences, "units_coord", 0);
    // Migration from the single old key: values 1 and 2 become marginTop with leftMargin 0; larger
    // values keep units_coord2 as marginTop and subtract 2 for leftMargin, e.g. 5 gives 3. Saving
    // "0" makes this run only once.
    if (intCoords > 0) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("units_coord", "0");
      app.config.marginTop = intCoords < 3 ? intCoords : preferences.getInt("units_coord2", 0);
      app.config.leftMargin = intCoords < 3 ? 0 : intCoords - 2;
      editor.putString("units_coord_new", String.valueOf(app.config.leftMargin));
      editor.putString("units_coord_geo", String.valueOf(app.config.marginTop));
      editor.apply();
    } else {
      app.config.leftMargin = PrefsHelper.getInt(preferences, "units_coord_new", 0);
      app.config.marginTop = PrefsHelper.getInt(preferences, "units_coord_geo", 0);
    }

    app.config.bouncy = preferences.getBoolean("app_use_avgspeed", false);
    // The fixed average speed is read with the factor of the slow speed scale, set earlier in this
    // method.
    app.config.cutoff =
        PrefsHelper.getDoubleInRange(
            preferences,
            "app_avgspeed",
            0d,
            app.config.slowSpeedScale.getValue(),
            0d,
            0d);
    app.config.knobColor = PrefsHelper.getInt(preferences, "uni_plus", 10);
  }

  /**
   * Keeps a stored device address only when it is exactly 17 characters long, the length of six
   * hex pairs joined by colons; anything else, including nothing stored, returns "" so callers can
   * test isEmpty().
   */
  public final String getBluetoothAddressPreference(SharedPreferences preferences, String key) {
    String address = preferences.getString(key, "");
    return address.length() == 17 ? address : "";
  }
}
