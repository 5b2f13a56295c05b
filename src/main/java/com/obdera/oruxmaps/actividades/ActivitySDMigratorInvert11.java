/*
 * Plans a migration of the app's data folders whose configured paths contain the package name,
 * letting the user choose which categories move and, per category, which storage volume receives
 * them. start fills a target path and an enabled flag for each category through applyStoragePath,
 * then dialog 108 lets the user switch categories off. Dialog 102 picks a volume per category and
 * is shown only when StorageUtils reports writable storages. setBaseDirectory then settles a
 * tracks-database clash before calling continueMigration. buildMigrationTasks turns the shared
 * path and flag fields into MigrationTask entries whose callbacks write the new folders into
 * aplicacion.config. Error, cancel and no-space dialogs reset the app directory and restart, while
 * the success dialog restarts directly.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.AlertDialogHelper;
import unnamed.AppRestarter;
import android.text.method.LinkMovementMethod;
import unnamed.FileMigrator;
import unnamed.FolderNames;
import unnamed.MessageDialogHelper;
import unnamed.StorageUtils;

public class ActivitySDMigratorInvert11 extends ActivitySDMigrator {
    /**
     * Per-category flags start false and are set true only by applyStoragePath, and only cleared
     * afterwards by applyEnabledToggles; buildMigrationTasks adds a category's task only when its
     * flag is true.
     */
    public boolean photosEnabled;
    public boolean mapsEnabled;
    /**
     * The secondary maps task also needs mapsEnabled, and this flag follows the same maps switch
     * as the primary folder.
     */
    public boolean mapsSecondaryEnabled;
    public boolean cursorsEnabled;
    public boolean wTypesEnabled;
    public boolean graphhopperEnabled;
    public boolean cachesEnabled;
    public boolean demsEnabled;
    public boolean routesEnabled;
    public boolean overlaysEnabled;
    public boolean themesEnabled;
    /**
     * Target folder per category, filled by applyStoragePath and overwritten for every category,
     * flagged or not, when the volume dialog is confirmed.
     */
    public String mapsPath;
    /**
     * Stays null when the configured secondary maps folder is null; buildMigrationTasks then falls
     * back to mapsPath.
     */
    public String mapsSecondaryPath;
    public String photosPath;
    public String cursorsPath;
    public String wTypesPath;
    public String graphhopperPath;
    public String cachesPath;
    public String routesPath;
    public String overlaysPath;
    public String themesPath;
    public String demsPath;

    @Override
    public void setupViews() {
        ((TextView) findViewById(R.id.textView10)).setText(R.string.mig_11_inv);
        findViewById(R.id.button7).setVisibility(View.GONE);
        setActionBarNoBack(getString(R.string.and11_ss2));
    }

    @Override
    public String[] getExtraPaths() {
        // Every call throws a RuntimeException.
        throw new RuntimeException("error!");
    }

    /**
     * Empty override, so the inherited action does nothing in this activity.
     */
    @Override
    public void maybelater(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unless the launching intent sets allow_skip to true, Back shows the non-cancelable
        // notice of dialog 88 and returns true, so the key is consumed and the activity stays
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK && !getIntent().getBooleanExtra("allow_skip", false)) {
            showDialog(88, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void start(View v) {
        started = false;
        // Targets are computed against the shared external storage root before the category dialog
        // opens, because dialog 108 enables each switch from the flags set here.
        applyStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());
        showDialog(108, null);
    }

    @Override
    public void showDialog(int id, Object obj) {
        switch (id) {
            // Notice only; it has no dismiss listener, so closing it leaves the user on this
            // screen.
            case 88:
                new MessageDialogHelper.MessageDialogBuilder(this)
                        .setMessage(R.string.do_mig_cancel)
                        .setPositiveButton(R.string.continuar, null)
                        .setCancelable(false)
                        .setDialogType(1).create().show();
                break;
            // Error report; dismissing it resets the app directory and restarts through
            // restartAfterMigration.
            case 3:
                // obj must be a MigrationResult; its error text is appended after a blank line
                // only when it is non-null, otherwise the message ends with two line breaks.
                MigrationResult mr = (MigrationResult) obj;
                new MessageDialogHelper.MessageDialogBuilder(this)
                        .setMessageText(getString(R.string.err_migration) + " " + mr.getDescription() + "\n\n" + ((mr.getError() != null) ? mr.getError() : ""))
                        .setPositiveButton(R.string.ok, null)
                        .setDialogType(1)
                        .setOnDismissListener(dialog -> onErrorDismissed(dialog))
                        .create().show();
                break;
            case 5: // mil ok internal
                showSuccessDialog(obj);
                break;
            // Cancel notice; its dismissal also goes through restartAfterMigration.
            case 8:
                new MessageDialogHelper.MessageDialogBuilder(this)
                        .setMessage(R.string.mig_cancel)
                        .setPositiveButton(R.string.ok, null)
                        .setDialogType(1)
                        .setOnDismissListener(dialog -> onCancelConfirmed(dialog))
                        .create().show();
                break;
            // No-space notice, with the same reset and restart on dismissal.
            case 12:
                new MessageDialogHelper.MessageDialogBuilder(this)
                        .setMessage(R.string.mig_no_space)
                        .setDialogType(1)
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(dialog -> onNoSpaceDismissed(dialog))
                        .create().show();
                break;
            case 102: {
                // obj is the writable-storage array from promptStorageChoice, which opens this
                // dialog only when the array is non-empty; only its first entry is offered. Index
                // 0 is the shared external root and index 1 that storage, so a checked switch
                // selects the second.
                String[] availableLocalSD = {Environment.getExternalStorageDirectory().getAbsolutePath(), ((String[]) obj)[0]};
                View view3 = View.inflate(this, R.layout.dialog_mig, null);
                SwitchCompat sw1 = view3.findViewById(R.id.sw_routes);
                // Each switch is enabled only for a category that applyStoragePath flagged and
                // dialog 108 kept, so the user cannot change the others.
                sw1.setEnabled(routesEnabled);
                SwitchCompat sw2 = view3.findViewById(R.id.sw_overlays);
                sw2.setEnabled(overlaysEnabled);
                SwitchCompat sw3 = view3.findViewById(R.id.sw_dems);
                sw3.setEnabled(demsEnabled);
                SwitchCompat sw4 = view3.findViewById(R.id.sw_themes);
                sw4.setEnabled(themesEnabled);
                SwitchCompat sw5 = view3.findViewById(R.id.sw_maps);
                sw5.setEnabled(mapsEnabled);
                SwitchCompat sw6 = view3.findViewById(R.id.sw_photos);
                sw6.setEnabled(photosEnabled);
                SwitchCompat sw7 = view3.findViewById(R.id.sw_cursors);
                sw7.setEnabled(cursorsEnabled);
                SwitchCompat sw8 = view3.findViewById(R.id.sw_w_types);
                sw8.setEnabled(wTypesEnabled);
                SwitchCompat sw9 = view3.findViewById(R.id.sw_geos);
                sw9.setEnabled(cachesEnabled);
                SwitchCompat sw10 = view3.findViewById(R.id.sw_graphhopper);
                sw10.setEnabled(graphhopperEnabled);
                // OK applies the per-category volume choice and goes on to setBaseDirectory;
                // Cancel only finishes the activity, without the reset and restart of the other
                // cancel paths.
                new AlertDialogHelper.AlertDialogBuilder(this).setView(view3)
                        .setPositiveButtonText(getString(R.string.ok), (dialog, which) ->
                                applySwitchSelections(sw1, availableLocalSD, sw2, sw3, sw4, sw5, sw6, sw7, sw8, sw9, sw10, dialog, which))
                        .setNegativeButtonText(getString(R.string.cancel), (dialog, which) -> onDialogCancelled(dialog, which))
                        .setCancelable(false).create()
                        .show();
            }
            break;
            case 108:
                // Category selection opened by start; it reuses the volume dialog's layout with
                // its heading and action texts replaced.
                View dMove = View.inflate(this, R.layout.dialog_mig, null);
                ((TextView) dMove.findViewById(R.id.tv_main)).setText(R.string.folder_migrate);
                ((TextView) dMove.findViewById(R.id.tv_mig)).setText(R.string.move);
                SwitchCompat swMap = dMove.findViewById(R.id.sw_maps);
                swMap.setEnabled(mapsEnabled);
                SwitchCompat swPOI = dMove.findViewById(R.id.sw_w_types);
                swPOI.setEnabled(wTypesEnabled);
                SwitchCompat swDems = dMove.findViewById(R.id.sw_dems);
                swDems.setEnabled(demsEnabled);
                SwitchCompat swGeos = dMove.findViewById(R.id.sw_geos);
                swGeos.setEnabled(cachesEnabled);
                SwitchCompat swTheme = dMove.findViewById(R.id.sw_themes);
                swTheme.setEnabled(themesEnabled);
                SwitchCompat swPhoto = dMove.findViewById(R.id.sw_photos);
                swPhoto.setEnabled(photosEnabled);
                SwitchCompat swTracks = dMove.findViewById(R.id.sw_routes);
                swTracks.setEnabled(routesEnabled);
                SwitchCompat swLayer = dMove.findViewById(R.id.sw_overlays);
                swLayer.setEnabled(overlaysEnabled);
                SwitchCompat swPointer = dMove.findViewById(R.id.sw_cursors);
                swPointer.setEnabled(cursorsEnabled);
                SwitchCompat swGH = dMove.findViewById(R.id.sw_graphhopper);
                swGH.setEnabled(graphhopperEnabled);

                // Switches go in as routes, overlays, dems, themes, maps, photos, cursors,
                // waypoint types, geocaches and graphhopper, the sw1 to sw10 order both helpers
                // expect. OK narrows the flags and continues to the storage choice; Cancel resets
                // the app directory and restarts.
                new AlertDialogHelper.AlertDialogBuilder(this).setView(dMove)
                        .setPositiveButtonText(getString(R.string.ok), (dialog, which) ->
                                applyEnabledToggles(swTracks, swLayer, swDems, swTheme, swMap, swPhoto, swPointer, swPOI, swGeos, swGH, dialog, which))
                        .setNegativeButtonText(getString(R.string.cancel), (dialog, which) -> {
                            onMoveDialogDismissed(dialog, which);
                        }).setCancelable(false).create().show();
                break;
            // Other ids fall through to the base activity.
            default:
                super.showDialog(id, obj);
        }
    }

    @Override
    public void setBaseDirectory(String base_storage) {
        this.baseDirectory = base_storage;
        String destRouteDir = resolvePath(this.baseDirectory + FolderNames.ROUTES);
        // Despite the names, destDBFrom is the database in the new routes folder and destDBTo the
        // one in the currently configured routes folder.
        File destDBFrom = new File(destRouteDir, "oruxmapstracks.db");
        File destDBTo = new File(aplicacion.config.footerText, "oruxmapstracks.db");
        // If either file is missing nothing can clash, so migration continues at once; only when
        // both exist is the user asked through FileMigrator.resolveConflict.
        if (!destDBFrom.exists() || !destDBTo.exists()) {
            continueMigration();
        } else {
            FileMigrator.resolveConflict(this, destDBTo, destDBFrom,
                    () -> onMigrateMove(destDBTo, destDBFrom),
                    () -> onMigrateCopy(destDBTo, destDBFrom));
        }
    }

    @Override
    public void prepareStorage() {
        // Points the application directory at the shared external storage root.
        Aplicacion.instance.setAppDirectory(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
    }

    /**
     * Resets the app directory before restarting, unlike restartApp, which only restarts.
     */
    public void restartAfterMigration() {
        prepareStorage();
        AppRestarter.restart(Aplicacion.instance);
    }

    /**
     * Does nothing here; restarting is left to the dialogs' dismiss listeners.
     */
    @Override
    public void onMigrationFinished() {
    }

    @Override
    public void showSuccessDialog(Object id) {
        View successView = View.inflate(this, R.layout.success_mng, null);
        TextView tvLink1 = successView.findViewById(R.id.tv_link);
        tvLink1.setText(Html.fromHtml(getString(R.string.all_ok_int2), Html.FROM_HTML_MODE_LEGACY));
        // LinkMovementMethod is needed for the links in the HTML text to respond to taps.
        tvLink1.setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) successView.findViewById(R.id.tv_2)).setText(R.string.del_info);
        // Dismissing restarts the app without calling prepareStorage.
        new AlertDialogHelper.AlertDialogBuilder(this)
                .setView(successView).setPositiveButton(R.string.ok, null)
                .setTitle(R.string.ok_auth_strava).setOnDismissListener(dialog -> restartApp(dialog))
                .create().show();
    }

    // Lista de tareas de migración
    @Override
    public ArrayList<MigrationResult> buildMigrationTasks() {
        // Each MigrationTask receives its source and target as strings evaluated now, so config
        // callbacks of earlier tasks cannot change the source of later ones. For example,
        // footerText feeds both the database and the routes task even though setRoutesDir rewrites
        // it.
        ArrayList<MigrationResult> s = new ArrayList<>();
        //-------------------------------------------
        // Maps
        //-------------------------------------------
        String newMapsDir = resolvePath(baseDirectory + FolderNames.MAPS);
        // Added whatever the flags say, with a no-op callback so groupName is kept; (?si) makes
        // the pattern case-insensitive and dotall, so OnlineMapSources.XML matches too.
        s.add(new MigrationTask(aplicacion.config.groupName, newMapsDir,
                "(?si).*(\\.txt|onlinemapsources\\.xml|_data)$", null, () -> doNothingMapsTask(), false, true));

        //-------------------------------------------
        // Database of tracks
        //-------------------------------------------
        String destRouteDir = resolvePath(baseDirectory + FolderNames.ROUTES);
        // Database files and their .backup and .backup2 copies go from the current routes folder
        // to ROUTES under the new base, also unconditionally and with a no-op callback.
        s.add(new MigrationTask(aplicacion.config.footerText, destRouteDir,
                "(?si).*\\.(db|backup|backup2)$", null, () -> doNothingDbTask(), false, true));

        //-------------------------------------------
        // Base data
        //-------------------------------------------
        String srcDataDir = aplicacion.getAppDirectory();
        // Base data goes from the current app directory to the same folder name under the new
        // base, matching every file.
        File dstBaseData = new File(baseDirectory, FolderNames.BASE_DATA);
        File srcBaseData = new File(srcDataDir, FolderNames.BASE_DATA);
        String dst0 = resolvePath(dstBaseData.getAbsolutePath());
        s.add(new MigrationTask(srcBaseData.getAbsolutePath(), dst0, ".*",
                null, () -> doNothingFileTask(), false, true));

        //-------------------------------------------
        // maps Dir without secondary MapsDir
        //-------------------------------------------
        String mmapsDir = resolvePath(mapsPath);
        // The alternatives are not preceded by a dot, so a name only has to end in one of them,
        // for example both a.map and sitemap match.
        if (mapsEnabled) {
            s.add(new MigrationTask(aplicacion.config.groupName, mmapsDir,
                    "(?si).*(img|map|poi|mbtiles|json|rmap|ozf2|shm|wal|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$", "dir_calibration", () -> setMapsDir(mmapsDir), false, true));
        }
        //-------------------------------------------
        // // secondaryMapsDir
        //-------------------------------------------
        if (mapsEnabled && mapsSecondaryEnabled) {
            // si la carpeta secundaria es vacía o igual
            String smapsDir = resolvePath(mapsSecondaryPath == null ? mapsPath : mapsSecondaryPath);
            // File.equals compares abstract paths, so the task is skipped when the resolved target
            // is the current secondary folder, for example target /x/maps with headerText /x/maps.
            if (!new File(smapsDir).equals(new File(aplicacion.config.headerText))) {
                s.add(new MigrationTask(aplicacion.config.headerText, smapsDir,
                        "(?si).*(img|map|poi|mbtiles|json|rmap|ozf2|shm|wal|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$", "dir_calibration2", () -> setMapsSecondaryDir(smapsDir), false, true));
            }
        }
        //-------------------------------------------
        //  routesDir
        //-------------------------------------------
        if (routesEnabled) {
            final String pathRoutesDest = resolvePath(routesPath);
            // Routes, overlays and caches share one pattern of track, vector and image extensions,
            // each preceded by a dot.
            s.add(new MigrationTask(aplicacion.config.footerText, pathRoutesDest,
                    "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$", "dir_routes", () -> setRoutesDir(pathRoutesDest), false, true));
        }
        //-------------------------------------------
        // Styles
        //-------------------------------------------
        if (themesEnabled) {
            final String stylessDir = resolvePath(themesPath);
            // Styles, DEMs, cursors, waypoint types and photos match every file name.
            s.add(new MigrationTask(aplicacion.config.name, stylessDir,
                    ".*", "dir_styles", () -> setStylesDir(stylessDir), false, true));
        }
        //-------------------------------------------
        // demsDir
        //-------------------------------------------
        if (demsEnabled) {
            final String demDir = resolvePath(demsPath);
            s.add(new MigrationTask(aplicacion.config.message, demDir,
                    ".*", "dir_dem", () -> setDemsDir(demDir), false, true));
        }
        //-------------------------------------------
        // Migration overlaysDir
        //-------------------------------------------
        if (overlaysEnabled) {
            final String ovDir = resolvePath(overlaysPath);
            s.add(new MigrationTask(aplicacion.config.overlayText, ovDir,
                    "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$", "dir_over", () -> setOverlaysDir(ovDir), false, true));
        }
        //-------------------------------------------
        // Migration cachess dir
        //-------------------------------------------
        if (cachesEnabled) {
            final String cachestDir = resolvePath(cachesPath);
            s.add(new MigrationTask(aplicacion.config.jumpLabel, cachestDir,
                    "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$", "dir_caches", () -> setCachesDir(cachestDir), false, true));
        }
        //-------------------------------------------
        // Migration curosrs dir
        //-------------------------------------------
        if (cursorsEnabled) {
            final String curosrsPath = resolvePath(cursorsPath);
            s.add(new MigrationTask(aplicacion.config.keyText, curosrsPath,
                    ".*", "dir_cursor", () -> setCursorsDir(curosrsPath), false, true));
        }
        //-------------------------------------------
        // Migration wTypees dir
        //-------------------------------------------
        if (wTypesEnabled) {
            final String wTypestDir = resolvePath(wTypesPath);
            s.add(new MigrationTask(aplicacion.config.label, wTypestDir,
                    ".*", "dir_customwpts", () -> setWTypesDir(wTypestDir), false, true));
        }
        //-------------------------------------------
        // Migration photos dir
        //-------------------------------------------
        if (photosEnabled) {
            final String photosDir = resolvePath(photosPath);
            s.add(new MigrationTask(aplicacion.config.iconName, photosDir,
                    ".*", "dir_fotos", () -> setPhotosDir(photosDir), false, true));
        }
        //-------------------------------------------
        // Migration graphhopper dir
        //-------------------------------------------
        File ghDir = new File(aplicacion.config.graphhopperDir);
        // Graphhopper needs both the flag and an existing folder. When the configured folder sits
        // inside a parent named graphhopper, that parent is migrated instead, for example
        // /x/graphhopper/region gives source /x/graphhopper.
        if (graphhopperEnabled && ghDir.exists()) {
            if (ghDir.getParentFile() != null && ghDir.getParentFile().getName().equals("graphhopper")) {
                ghDir = ghDir.getParentFile();
            }
            final String groDest = resolvePath(graphhopperPath);
            // A final copy is required because ghDir is reassigned above and so cannot be captured
            // by the lambda.
            final File gfile = ghDir;
            s.add(new MigrationTask(ghDir.getAbsolutePath(), groDest,
                    ".*", null,
                    () -> updateGraphhopperPath(gfile, groDest), false, true));
        } else {
            // Otherwise graphhopperPath is created if needed and saved under dir_r_pa as the
            // configured folder, even though no task is added. After the volume dialog, this path
            // is a storage root plus the graphhopper folder name.
            new File(graphhopperPath).mkdirs();
            aplicacion.config.graphhopperDir = graphhopperPath;
            saveSetting("dir_r_pa", aplicacion.config.graphhopperDir);
        }
        return s;
    }

    // region Helpers of migration
    private static void doNothingMapsTask() {
    }

    private static void doNothingDbTask() {
    }

    private static void doNothingFileTask() {
    }

    /**
     * Swaps the migrated folder for its target inside the configured path, then saves it. For
     * example, /x/graphhopper/region with source /x/graphhopper and target /y/gh becomes
     * /y/gh/region. String.replace swaps every occurrence, not only a leading one.
     */
    private void updateGraphhopperPath(File ghDir, String groDest) {
        // aqui guardamos lo real
        aplicacion.config.graphhopperDir = aplicacion.config.graphhopperDir.replace(resolvePath(ghDir.getAbsolutePath()), groDest);
        saveSetting("dir_r_pa", aplicacion.config.graphhopperDir);
    }

    /**
     * The saved poi_map path is rewritten only when it starts with the old groupName, which must
     * happen before groupName is overwritten; for example, /a/maps/p.db with target /b/maps
     * becomes /b/maps/p.db.
     */
    private void setMapsDir(String mmapsDir) {
        if (aplicacion.config.yLabel != null && aplicacion.config.yLabel.startsWith(aplicacion.config.groupName)) {
            aplicacion.config.yLabel = aplicacion.config.yLabel.replace(aplicacion.config.groupName, mmapsDir);
            saveSetting("poi_map", aplicacion.config.yLabel);
        }
        aplicacion.config.groupName = mmapsDir;
    }

    /**
     * Same rewrite as setMapsDir, done against the secondary folder headerText.
     */
    private void setMapsSecondaryDir(String smapsDir) {
        if (aplicacion.config.yLabel != null && aplicacion.config.yLabel.startsWith(aplicacion.config.headerText)) {
            aplicacion.config.yLabel = aplicacion.config.yLabel.replace(aplicacion.config.headerText, smapsDir);
            saveSetting("poi_map", aplicacion.config.yLabel);
        }
        aplicacion.config.headerText = smapsDir;
    }
    /**
     * setStyleBase receives the new folder before name is updated.
     */
    private void setStylesDir(String stylessDir) {
        setStyleBase(stylessDir);
        aplicacion.config.name = stylessDir;
    }

    /**
     * These setters only update the in-memory config field that buildMigrationTasks reads as that
     * category's source.
     */
    private void setOverlaysDir(String ovDir) {
        aplicacion.config.overlayText = ovDir;
    }

    private void setCachesDir(String cachestDir) {
        aplicacion.config.jumpLabel = cachestDir;
    }

    private void setCursorsDir(String curosrsPath) {
        aplicacion.config.keyText = curosrsPath;
    }

    private void setWTypesDir(String wTypestDir) {
        aplicacion.config.label = wTypestDir;
    }

    private void setPhotosDir(String photosDir) {
        aplicacion.config.iconName = photosDir;
    }
    private void setDemsDir(String demDir) {
        aplicacion.config.message = demDir;
    }

    private void setRoutesDir(String pathRoutesDest) {
        aplicacion.config.footerText = pathRoutesDest;
    }
    // endregion

    //region private helpers
    // USED by lambdas
    private void onMigrateMove(File destDBTo, File destDBFrom) {
        // Both conflict callbacks pass the current routes database first and the one in the new
        // folder second, differ only in the boolean, and then resume with continueMigration.
        FileMigrator.migrate(true, destDBTo.getAbsolutePath(), destDBFrom.getAbsolutePath());
        continueMigration();
    }

    private void onMigrateCopy(File destDBTo, File destDBFrom) {
        FileMigrator.migrate(false, destDBTo.getAbsolutePath(), destDBFrom.getAbsolutePath());
        continueMigration();
    }


    /**
     * For each category, a configured path containing the package name gets the given root plus
     * that category's folder name, and its flag is set true. Any other path is kept as the target
     * and its flag is left unchanged. For example, with root R, a groupName containing the package
     * name yields mapsPath R plus FolderNames.MAPS and mapsEnabled true.
     */
    public final void applyStoragePath(String availableLocalSD) {
        String away = getPackageName();
        // Only the secondary maps folder is null-checked; a null headerText leaves
        // mapsSecondaryPath null.
        if (aplicacion.config.headerText != null && aplicacion.config.headerText.contains(away)) {
            mapsSecondaryPath = availableLocalSD + FolderNames.MAPS;
            mapsSecondaryEnabled = true;
        } else {
            mapsSecondaryPath = aplicacion.config.headerText;
        }
        if (aplicacion.config.groupName.contains(away)) {
            mapsPath = availableLocalSD + FolderNames.MAPS;
            mapsEnabled = true;
        } else {
            mapsPath = aplicacion.config.groupName;
        }
        if (aplicacion.config.name.contains(away)) {
            themesPath = availableLocalSD + FolderNames.STYLES;
            themesEnabled = true;
        } else {
            themesPath = aplicacion.config.name;
        }
        if (aplicacion.config.message.contains(away)) {
            demsPath = availableLocalSD + FolderNames.DEMS;
            demsEnabled = true;
        } else {
            demsPath = aplicacion.config.message;
        }
        if (aplicacion.config.overlayText.contains(away)) {
            overlaysPath = availableLocalSD + FolderNames.OVERLAYS;
            overlaysEnabled = true;
        } else {
            overlaysPath = aplicacion.config.overlayText;
        }
        if (aplicacion.config.footerText.contains(away)) {
            routesPath = availableLocalSD + FolderNames.ROUTES;
            routesEnabled = true;
        } else {
            routesPath = aplicacion.config.footerText;
        }
        if (aplicacion.config.graphhopperDir.contains(away)) {
            graphhopperPath = availableLocalSD + FolderNames.GRAPHHOPPER;
            graphhopperEnabled = true;
        } else {
            graphhopperPath = aplicacion.config.graphhopperDir;
        }
        if (aplicacion.config.jumpLabel.contains(away)) {
            cachesPath = availableLocalSD + FolderNames.GEOCACHES;
            cachesEnabled = true;
        } else {
            cachesPath = aplicacion.config.jumpLabel;
        }
        if (aplicacion.config.label.contains(away)) {
            wTypesPath = availableLocalSD + FolderNames.WAYPOINT_TYPES;
            wTypesEnabled = true;
        } else {
            wTypesPath = aplicacion.config.label;
        }
        if (aplicacion.config.keyText.contains(away)) {
            cursorsPath = availableLocalSD + FolderNames.CURSORS;
            cursorsEnabled = true;
        } else {
            cursorsPath = aplicacion.config.keyText;
        }
        if (aplicacion.config.iconName.contains(away)) {
            photosPath = availableLocalSD + FolderNames.PHOTOS;
            photosEnabled = true;
        } else {
            photosPath = aplicacion.config.iconName;
        }
    }

    /**
     * With no writable storages the volume dialog is skipped, and the paths stay as
     * applyStoragePath set them from the external root; otherwise dialog 102 receives the list.
     */
    public final void promptStorageChoice() {
        final String[] locations = StorageUtils.getWritableStorages(aplicacion);
        if (locations.length == 0) {
            setBaseDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            showDialog(102, locations);
        }
    }

    /**
     * Each path comes from index 1 when its switch is checked and index 0 otherwise. The secondary
     * maps folder always takes the opposite volume, so a checked maps switch puts mapsPath on the
     * second storage and mapsSecondaryPath on the external root.
     */
    private void applySwitchSelections(SwitchCompat sw1, String[] availableLocalSD, SwitchCompat sw2, SwitchCompat sw3, SwitchCompat sw4, SwitchCompat sw5, SwitchCompat sw6, SwitchCompat sw7, SwitchCompat sw8, SwitchCompat sw9, SwitchCompat sw10, DialogInterface dialog, int which) {
        routesPath = (sw1.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.ROUTES;
        overlaysPath = (sw2.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.OVERLAYS;
        demsPath = (sw3.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.DEMS;
        themesPath = (sw4.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.STYLES;
        // maps primario
        mapsPath = (sw5.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.MAPS;
        // maps secundario
        mapsSecondaryPath = (sw5.isChecked() ? availableLocalSD[0] : availableLocalSD[1]) + FolderNames.MAPS;
        photosPath = (sw6.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.PHOTOS;
        cursorsPath = (sw7.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.CURSORS;
        wTypesPath = (sw8.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.WAYPOINT_TYPES;
        cachesPath = (sw9.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.GEOCACHES;
        graphhopperPath = (sw10.isChecked() ? availableLocalSD[1] : availableLocalSD[0]) + FolderNames.GRAPHHOPPER;

        // The base directory, used by the unconditional maps, database and base data tasks, is
        // always the external root whatever the switches say.
        setBaseDirectory(availableLocalSD[0]);
    }

    private void applyEnabledToggles(SwitchCompat sw1, SwitchCompat sw2, SwitchCompat sw3, SwitchCompat sw4, SwitchCompat sw5,
                                     SwitchCompat sw6, SwitchCompat sw7, SwitchCompat sw8, SwitchCompat sw9, SwitchCompat sw10,
                                     DialogInterface dialog, int which) {
        // puedo apagarlas pero no prenderlas
        routesEnabled = routesEnabled == false ? false : sw1.isChecked();
        overlaysEnabled = overlaysEnabled == false ? false : sw2.isChecked();
        demsEnabled = demsEnabled == false ? false : sw3.isChecked();
        themesEnabled = themesEnabled == false ? false : sw4.isChecked();
        mapsEnabled = mapsEnabled == false ? false : sw5.isChecked();
        // The secondary maps flag also reads the maps switch, so switching maps off drops both
        // maps tasks.
        mapsSecondaryEnabled = mapsSecondaryEnabled == false ? false : sw5.isChecked();
        photosEnabled = photosEnabled == false ? false : sw6.isChecked();
        cursorsEnabled = cursorsEnabled == false ? false : sw7.isChecked();
        wTypesEnabled = wTypesEnabled == false ? false : sw8.isChecked();
        cachesEnabled = cachesEnabled == false ? false : sw9.isChecked();
        graphhopperEnabled = graphhopperEnabled == false ? false : sw10.isChecked();

        // The storage choice runs only after every flag has been narrowed, so the volume dialog
        // enables switches from the final flags.
        promptStorageChoice();
    }

    private void onErrorDismissed(DialogInterface dialog) {
        restartAfterMigration();
    }

    private void onCancelConfirmed(DialogInterface dialog) {
        restartAfterMigration();
    }

    private void onNoSpaceDismissed(DialogInterface dialog) {
        restartAfterMigration();
    }

    /**
     * Cancelling the volume dialog only closes the activity, without resetting the app directory
     * or restarting.
     */
    private void onDialogCancelled(DialogInterface dialog, int which) {
        finish();
    }

    private void onMoveDialogDismissed(DialogInterface dialog, int which) {
        restartAfterMigration();
    }

    /**
     * Restarts without prepareStorage and is used only by the success dialog.
     */
    private static void restartApp(DialogInterface dialog) {
        AppRestarter.restart(Aplicacion.instance);
    }

    // endregion
}
