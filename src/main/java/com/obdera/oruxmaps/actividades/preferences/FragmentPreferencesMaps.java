/*
 * A map settings screen built on androidx preferences: it loads one of two XML layouts, attaches
 * listeners to preferences found by key, and records in flags which kinds of change the user made.
 * Most listeners only accept the new value, set a flag or post a refresh tag, and leave the heavy
 * work for later. onPause turns the flags into a map refresh and a cache-cleared event, or a tile
 * cache purge. A back press, caught both through the activity's interceptor and through a key
 * listener on the view, rebuilds the map database when the map list changed. The POI file
 * preference opens a file chooser, and its result comes back through onActivityResult under
 * request code 666.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDatumManager;
import com.obdera.oruxmaps.actividades.ActivityIntentsManager;
import com.obdera.oruxmaps.actividades.ActivityMapsforgeDown;
import com.obdera.oruxmaps.actividades.MiFileChooserActivity;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmaps.misviews.preferences.MyEditTextPreferenceX;
import com.obdera.oruxmapsbeta.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.BackgroundRunner;
import unnamed.BuildFlags;
import unnamed.CacheCleaner;
import unnamed.CacheClearedEvent;
import unnamed.DatumRegistry;
import unnamed.DoubleHolder;
import unnamed.Geodesy;
import unnamed.HtmlUtil;
import unnamed.LegendDialog;
import unnamed.ListDialogBuilder;
import unnamed.MainScheduler;
import unnamed.MapDatabase;
import unnamed.MapRefresher;
import unnamed.MapSource;
import unnamed.PreferenceStore;
import unnamed.PrefsHelper;
import unnamed.SafFileUtils;
import unnamed.ThreadSchedulers;
import unnamed.WmsLayer;

/**
 * Implements the activity's back-press hook, so a pending map list change can hold back leaving
 * the screen until the database rebuild has started.
 */
public class FragmentPreferencesMaps extends FragmentPreferencesAbstract implements ActivityPreferencesXML2.BackPressInterceptor {

    /**
     * Set only when cache_max is lowered. onPause reads it and purges the tile database cache.
     */
    private boolean resetCache;
    /**
     * Set by the shared rendering-option listener and cleared in onPause together with mfChanged,
     * where either one triggers a full refresh.
     */
    private boolean garminChanged;

    /**
     * Set by the listeners for the mapsforge text, icon, scale, magnification and locale
     * preferences.
     */
    private boolean mfChanged;
    /**
     * Set by the relief, slope, shadow, no-map and DEM zoom listeners. While it is true, back
     * presses start restauraBaseDatosMapas instead of leaving. It is cleared on the main thread
     * after the rebuild.
     */
    private boolean mapListChanged;
    /**
     * onDisplayPreferenceDialog checks this exact instance by identity to skip the text edit
     * dialog, so it must stay a single field and not be rebuilt per use.
     */
    private final Preference.OnPreferenceClickListener fileListener = preference -> {
        Intent i = new Intent(getActivity(), MiFileChooserActivity.class);
        i.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.FilesOnly);
        // The (?si) flags make the match ignore case and let the dot match newlines, so both
        // "city.poi" and "CITY.POI" pass the filter.
        i.putExtra("regex_filename_filter", "(?si).*\\.(poi)$");
        try {
            i.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.config.cGpsAlmacen));
        } catch (Exception e) {
            // If building the root from config.cGpsAlmacen throws, the chooser opens at the app
            // directory instead.
            i.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getAppDirectory()));
        }
        // The request code 666 must match the check in onActivityResult.
        startActivityForResult(i, 666);
        return true;
    };

    public FragmentPreferencesMaps() {
    }

    /**
     * Builds a list with a "disable" entry at index 0 and the WMS layer names after it, so every
     * dialog index is one past its layer.
     */
    private void c_selectWMSFeatureInfo() {
        List list = Aplicacion.instance.dataStore.getWmsManager().getLayers();
        // With no layers, a message is shown and no dialog opens.
        if (list.isEmpty()) Aplicacion.instance.showMessage(R.string.no_wms, Toast.LENGTH_SHORT, 2);
        else {
            int s = list.size();
            // One extra slot holds the disable entry.
            String name[] = new String[s +1];
            name[0] = getString(R.string.disable_this);
            for (int i = 0; i < s;) {
                int next = i + 1;
                name[next] = ((MapSource) list.get(i)).getName();
                i = next;
            }
            new ListDialogBuilder.Builder(getContext()).setTitle(getString(R.string.qa_map_wms))
                    .setItems(name, (dialog, which) -> {
                        // Example with layers A and B: the names are [disable, A, B]. which=2
                        // selects list.get(1), which is B, and which=0 clears the selection.
                        if (which > 0) Aplicacion.instance.dataStore.getWmsManager().setSelected((WmsLayer) list.get(which-1));
                        else Aplicacion.instance.dataStore.getWmsManager().setSelected(null);

                        // The summary is built from what the manager reports after the set call,
                        // not from the tapped row. After a disable, formatValue receives null.
                        MapSource selected = Aplicacion.instance.dataStore.getWmsManager().getSelected();
                        Preference selWmsPref = findPreference("sel_wms");
                        if (selWmsPref != null)  selWmsPref.setSummary(Html.fromHtml(getString(R.string.qa_map_wms_i) +
                                HtmlUtil.formatValue(selected != null ? selected.getName() : null, true),0));
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Looks up preferences by key and wires them. Most lookups are null-checked, so a key that is
     * missing from the loaded layout just skips its wiring.
     */
    private void goPreferences() {

        // Manejadores de preferencias especiales
        DoubleEditTextPreferenceX maxz_dem_nsp = (DoubleEditTextPreferenceX) findPreference("max_relief_altitude");
        DoubleEditTextPreferenceX minz_dem_nsp =  (DoubleEditTextPreferenceX) findPreference("min_relief_altitude");
        // The two holders are shared by the max and min listeners, so each can check against the
        // other's latest accepted value. A mutable holder is needed because the lambdas can only
        // capture effectively final locals.
        final DoubleHolder maxDem = new DoubleHolder(Aplicacion.instance.config.fontScale);
        final DoubleHolder minDem = new DoubleHolder(Aplicacion.instance.config.gamma);
        if (maxz_dem_nsp != null) {
            maxz_dem_nsp.setTransformator(Aplicacion.instance.config.endScale, Aplicacion.instance.config.fontScale, 0, Double.MAX_VALUE, Aplicacion.instance.config.zLabel, true);
            maxz_dem_nsp.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // The value is parsed as a float, so input that is not a number throws and
                    // lands in the catch. The change is then rejected and the stored value stays.
                    double altura = Float.parseFloat(newValue.toString());
                    // Max must be strictly above min. With min 500, entering 500 or 400 is
                    // rejected.
                    if (altura <= minDem.value){
                        Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
                        return false;
                    }
                    maxDem.value = altura;
                    // Only an accepted value updates the holder and asks the relief layer to
                    // redraw.
                    MapRefresher.getInstance().notifyChange("RELIEF");
                    return true;
                } catch (Exception e) {
                    Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
                    return false;
                }
            });
        }

        if (minz_dem_nsp != null) {
            minz_dem_nsp.setTransformator(Aplicacion.instance.config.endScale, Aplicacion.instance.config.gamma, 0, Double.MAX_VALUE, Aplicacion.instance.config.zLabel, true);
            minz_dem_nsp.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    double altura = Float.parseFloat(newValue.toString());
                    // The mirror rule: with max 2000, a min of 2000 or more is rejected.
                    if (altura >= maxDem.value){
                        Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
                        return false;
                    }
                    minDem.value = altura;
                    MapRefresher.getInstance().notifyChange("RELIEF");
                    return true;
                } catch (Exception e) {
                    Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
                    return false;
                }
            });
        }


        DoubleEditTextPreferenceX cam_alt = (DoubleEditTextPreferenceX) findPreference("cam_alt_3d");
        if (cam_alt != null) {
            SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
            // The stored camera altitude is read from the placeholder-scoped preferences, with 400
            // as the literal default argument, and handed to the transformator. Unlike the relief
            // fields, its last flag is false.
            double defvalore = PrefsHelper.readDouble(prefs, cam_alt.getKey(),
                    400, Aplicacion.instance.config.endScale, 0,  Double.MAX_VALUE);
            cam_alt.setTransformator(Aplicacion.instance.config.endScale, defvalore, 0, Double.MAX_VALUE, Aplicacion.instance.config.zLabel, false);
        }

        Preference selWmsPref = findPreference("sel_wms");
        if (selWmsPref != null) {
            MapSource selected = Aplicacion.instance.dataStore.getWmsManager().getSelected();
            // The summary is replaced only when a layer is selected. Otherwise the layout's
            // summary stays.
            if (selected != null) selWmsPref.setSummary(Html.fromHtml(getString(R.string.qa_map_wms_i) +
                    HtmlUtil.formatValue(selected.getName(), true),0));
            selWmsPref.setOnPreferenceClickListener(arg0 -> {
                c_selectWMSFeatureInfo();
                return true;
            });
        }

        Preference resetCachePref = findPreference("reset_cache");
         // A tap lists the online cache first. The actual clearing happens in the dialog that
         // CacheCleaner shows.
         if (resetCachePref != null) resetCachePref.setOnPreferenceClickListener((preference) -> {
            showDialogCleanOnlineCache();
            return true;
                 });

        Preference defaultDatumPreference = findPreference("cust_dats");
        if (defaultDatumPreference != null) defaultDatumPreference
                .setOnPreferenceClickListener((preference) -> {
                    startActivity(new Intent(getActivity(), ActivityDatumManager.class));
                    return true;
                });

        Preference cache_mfm = findPreference("res_cl_mf");
        if (cache_mfm != null) {
            SharedPreferences defprefs = PreferenceStore.getDefaultPreferences();
            String mf = defprefs.getString("c_l_mfm",null);
            // The summary shows the stored c_l_mfm value, and only when one exists.
            if (mf != null) cache_mfm.setSummary(Html.fromHtml(getString(R.string.contour_map) + HtmlUtil.formatValue(mf, true),0));
            // A tap re-reads c_l_mfm through BackgroundRunner and rewrites the summary, so it
            // shows any change made since the screen was built.
            cache_mfm.setOnPreferenceClickListener((preference) -> {
                BackgroundRunner.runInBackground(getContext() ,() -> {
                    SharedPreferences defprefs1 = PreferenceStore.getDefaultPreferences();
                    String mf1 = defprefs1.getString("c_l_mfm", null);
                    cache_mfm.setSummary(Html.fromHtml(getString(R.string.contour_map) + HtmlUtil.formatValue(mf1, true),0));
                });
                return true;
            });
        }

        // Preparar el acceso a mapas compartidos
        Preference sharemaps = findPreference("share_maps");
        if (sharemaps != null) sharemaps
                .setOnPreferenceClickListener((preference) -> {
                    Intent intent = new Intent(getContext(), ActivityIntentsManager.class);
                    startActivity(intent);
                    return true;
                });

        Preference sharedRangePreference = findPreference("rang_sh");
        if (sharedRangePreference != null) sharedRangePreference
                .setOnPreferenceChangeListener((preference, newValue) -> {
                    // The Geodesy cache is cleared before the SHADOW refresh is posted, so the
                    // redraw does not reuse results from the old range.
                    Geodesy.getInstance().clearCache();
                    MapRefresher.getInstance().notifyChange("SHADOW");
                    return true;
                });


        Preference preference = findPreference("reset_img_cache");
        if (preference != null) preference.setOnPreferenceClickListener((preference2) -> {
            Aplicacion.instance.showMessage(R.string.deleting_cache, Toast.LENGTH_LONG, 4);
            // The notification is posted on mainExecutor with a null tag, rather than a layer tag
            // such as RELIEF, and the tap returns at once.
            Aplicacion.instance.mainExecutor.submit(() -> {
                MapRefresher.getInstance().notifyChange(null);
            });
            return true;
        });

        Preference asp_leg = findPreference("asp_leg");
        if (asp_leg != null) asp_leg.setOnPreferenceClickListener((preference2) -> {
            LegendDialog.show(getContext());
            return true;
        });
        Preference slp_sky = findPreference("slp_sky");
        if (slp_sky != null) slp_sky
                .setOnPreferenceChangeListener((preference1, newValue) -> {
                    MapRefresher.getInstance().notifyChange("SLOPE");
                    return true;
                });

        final DoubleEditTextPreferenceX cache_max = (DoubleEditTextPreferenceX) findPreference("cache_max");
        if (cache_max != null) cache_max.setOnPreferenceChangeListener((preference1, newValue) -> {
            try {
                // Compares the current and the new cache size. Only a decrease flags resetCache:
                // 200 to 100 sets it, 100 to 200 does not. If either text is not an integer,
                // including a null current text, parseInt throws and the change is rejected.
                int c = Integer.parseInt(cache_max.getText());
                int nc = Integer.parseInt(newValue.toString());
                if (nc < c) resetCache =true;
                return true;
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
                return false;
            }
        });

        Preference featuremb = findPreference("featured_mb");
        // This code only ever enables the preference, and only in featured builds. Otherwise it
        // keeps the enabled state from the XML.
        if (featuremb != null && BuildFlags.featuredBuild) featuremb.setEnabled(true);

        preference = findPreference("reset_kmz_cache");
        if (preference != null) preference.setOnPreferenceClickListener((preference2) -> {
            Aplicacion.instance.showMessage(R.string.deleting_cache, Toast.LENGTH_LONG, 4);
            // Deletes the .cachekml folder under the app cache directory and creates it again if
            // the delete removed it. Then it clears the map manager.
            Runnable r = () -> {
                File cacheKmlPath = new File(Aplicacion.instance.getCacheDir(), ".cachekml/");
                if (cacheKmlPath.exists()) {
                    SafFileUtils.deleteRecursive(Aplicacion.instance, cacheKmlPath, true);
                    if (!cacheKmlPath.exists()) cacheKmlPath.mkdirs();
                }
                Aplicacion.instance.getMapManager().clear();
            };
            // The work is submitted to mainExecutor, so the tap returns before the files are gone.
            Aplicacion.instance.mainExecutor.submit(r);
            //Runs later
            return true;
        });

        final Preference datums = findPreference("customDatums");
        // The datum reset is wired only outside limited builds.
        if (!BuildFlags.limitedBuild) {
            if (datums != null) {
                datums.setOnPreferenceClickListener((preference2) -> {
                    DatumRegistry.resetDatums();
                    Aplicacion.instance.showMessage(R.string.datums_reseted, Toast.LENGTH_LONG, 1);
                    return true;
                });
            }
        }

        // Maneja el cambio de idioma del mapa
        Preference.OnPreferenceChangeListener c_mpst = (preference1, object) -> {
            // Render changes only raise the flag here. The refresh waits until onPause, so several
            // edits cost one redraw.
            mfChanged = true;
            return true;
        };
        Preference.OnPreferenceChangeListener c_loc = (preference1, object) -> {
            mfChanged = true;
            // The locale is also copied into config.codeText right away, before the onPause
            // refresh.
            if (object != null) Aplicacion.instance.config.codeText = object.toString();
            return true;
        };
        Preference mf_text = findPreference("maps_mapsforge_text");
        if (mf_text != null) mf_text.setOnPreferenceChangeListener(c_mpst);

        Preference mf_icon = findPreference("maps_mapsforge_icon");
        if (mf_icon != null) mf_icon.setOnPreferenceChangeListener(c_mpst);

        Preference mf_sc2 = findPreference("mps_sc2");
        if (mf_sc2 != null) mf_sc2.setOnPreferenceChangeListener(c_mpst);
        Preference mf_sh_magn = findPreference("mf_sh_magn");
        if (mf_sh_magn != null) mf_sh_magn.setOnPreferenceChangeListener(c_mpst);

        Preference mf_locale = findPreference("mf_locale");
        if (mf_locale != null) mf_locale.setOnPreferenceChangeListener(c_loc);

        // One listener is shared by many rendering options. In limited builds only complex_al and
        // relief_map_res get it.
        Preference.OnPreferenceChangeListener c_gpssrvanti = (preference1, object) -> {
            garminChanged = true;
            return true;
        };
        if (!BuildFlags.limitedBuild) {
            Preference pref = findPreference("img_antialias");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("img_plusone");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("img_mercator");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("poi_labels");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("polygon_labels");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("line_labels");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("img_pointlab");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("img_linelab");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("img_polylab");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);
            pref = findPreference("img_typesize");
            if (pref != null) pref.setOnPreferenceChangeListener(c_gpssrvanti);

        }
        Preference complex_al = findPreference("complex_al");
        if (complex_al != null) complex_al.setOnPreferenceChangeListener(c_gpssrvanti);
        Preference relief_map_res = findPreference("relief_map_res");
        if (relief_map_res != null) relief_map_res.setOnPreferenceChangeListener(c_gpssrvanti);

        // Changes to which overlay maps exist need a database rebuild, not just a redraw, so they
        // raise mapListChanged.
        Preference.OnPreferenceChangeListener c_maplist = (preference1, object) -> {
            mapListChanged = true;
            return true;
        };

        Preference relief_map_pref = findPreference("relief_map");
        if (relief_map_pref != null) relief_map_pref.setOnPreferenceChangeListener(c_maplist);

        Preference slope_air = findPreference("slope_map");
        if (slope_air != null)  slope_air.setOnPreferenceChangeListener(c_maplist);
        Preference shadow_map = findPreference("shadow_map");
        if (shadow_map != null) shadow_map.setOnPreferenceChangeListener(c_maplist);

        Preference app_nomap = findPreference("app_nomap");
        if (app_nomap != null) app_nomap.setOnPreferenceChangeListener(c_maplist);

        preference = findPreference("min_dem_z");
        if (preference != null) preference.setOnPreferenceChangeListener((preference1, object) -> {
            SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
            // The old minimum comes from the placeholder-scoped store, defaulting to 0. A value
            // that is not a number throws here, since no catch is present.
            int oldminzoom = PrefsHelper.readInt(prefs, "min_dem_z", 0);
            int minzoom = Integer.parseInt(object.toString());
            // Raising the minimum sets max_dem_z to the new minimum, in the store and in its
            // ListPreference, whatever max was before. Example: min 8, max 14, new min 10 gives
            // max 10. Lowering the minimum leaves max unchanged.
            if (minzoom > oldminzoom) {
                PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder).edit().putString("max_dem_z", object.toString()).apply();
                ((ListPreference) findPreference("max_dem_z")).setValue(object.toString());
            }
            mapListChanged = true;
            return true;
        });

        preference = findPreference("max_dem_z");
        if (preference != null) preference.setOnPreferenceChangeListener(c_maplist);

        final EditTextPreference pref = (EditTextPreference) findPreference("poi_map");
        if (pref != null) {
            pref.setOnPreferenceClickListener(fileListener);
            // When a POI file is configured, the summary shows only its file name, not the full
            // path.
            if (Aplicacion.instance.config.yLabel != null && !Aplicacion.instance.config.yLabel.isEmpty())
                ((MyEditTextPreferenceX)pref).overwriteSummary(new File(Aplicacion.instance.config.yLabel).getName());
        }
        preference = findPreference("poi_sear");
        if (preference != null) {

            boolean flag = false;
            // Search is enabled for search, featured or full builds, and disabled in every other
            // build.
            if (BuildFlags.searchBuild || BuildFlags.featuredBuild ||BuildFlags.fullBuild) flag=true;
            preference.setEnabled(flag);
        }
        preference = findPreference("complex");
        if (preference != null) preference.setOnPreferenceClickListener((preference2) -> {
            // The _3D_ refresh is posted on mainExecutor, so the tap returns at once.
            Aplicacion.instance.mainExecutor.submit(() -> {
                MapRefresher.getInstance().notifyChange("_3D_");
            });
            return true;
        });

        preference = findPreference("poi_down");
        if (preference != null) preference.setOnPreferenceClickListener((preference2) -> {
            // Opens the download activity on the given listing URL. The DEM preference below does
            // the same with its own URL.
            Intent i = new Intent(getActivity(), ActivityMapsforgeDown.class);
            i.putExtra("url", "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/pois/");
            startActivity(i);
            return true;
        });

        preference = findPreference("dem_down");
        if (preference != null) preference.setOnPreferenceClickListener((preference2) -> {
            Intent i = new Intent(getActivity(), ActivityMapsforgeDown.class);
            i.putExtra("url", "http://viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm");
            startActivity(i);
            return true;
        });

    }

    /**
     * Rebuilds the map database on mainExecutor with mode 2 behind a progress dialog.
     */
    private void restauraBaseDatosMapas() {
        ((MiSherlockFragmentActivity) getActivity()).displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.mainExecutor.submit(() -> {
            try {
                Aplicacion.instance.dataStore.initialize(2);
            }catch (Exception e) {
                // A failed rebuild shows an error but still reaches the main-thread step, so the
                // flag is cleared and a second back press leaves.
                Aplicacion.instance.showMessage(R.string.err_mapdbinit, Toast.LENGTH_LONG, 3);
            }
            Aplicacion.instance.runOnMainThread(() -> {
                mapListChanged = false;
                // The activity is fetched again, because the fragment may have been detached while
                // the rebuild ran.
                MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
                if (activity != null) activity.dismissProgressDialog();
            });
        });
    }

    /**
     * Lists the online cache on a background scheduler and handles the result on the main thread.
     * Each callback dismisses the progress dialog, and the steps run only when the fragment is
     * still attached.
     */
    private void showDialogCleanOnlineCache() {
        ((MiSherlockFragmentActivity) getActivity()).displayProgressDialog(getString(R.string.proceso_largo), null, false);
        MapDatabase.getInstance().listOnlineCache().observeOn(MainScheduler.get()).subscribeOn(ThreadSchedulers.background())
            .subscribe((map) -> {
                MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
                if (activity != null) {
                    activity.dismissProgressDialog();
                    CacheCleaner clene= new CacheCleaner();
                    // A non-empty listing is passed to CacheCleaner, which takes over the user
                    // interaction.
                    clene.clean(activity, (LinkedHashMap) map, null);
                }
            }, (err) -> {
                MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
                if (activity != null) {
                    Aplicacion.instance.showMessage(R.string.nothing_to_delete, Toast.LENGTH_SHORT, 4);
                    activity.dismissProgressDialog();
                }
            }, () -> {
                MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
                if (activity != null) {
                    Aplicacion.instance.showMessage(R.string.nothing_to_delete, Toast.LENGTH_SHORT, 4);
                    activity.dismissProgressDialog();
                }
            });
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return;
        if(requestCode==666){
            // Ver si se produjo realmente un resultado
            if(data == null)
                return;
            String result = null;
            // Only the first chosen file is used, and any others are ignored.
            List<File> files = (List<File>) data.getSerializableExtra("results");
            if(files != null)
                for(File f : files){
                    result = f.getAbsolutePath();
                    break;
                }
            if(result!=null){
                // The new path goes into config.yLabel and into the preference's stored text. The
                // summary shows just the file name.
                Aplicacion.instance.config.yLabel = result;
                MyEditTextPreferenceX pref = (MyEditTextPreferenceX) findPreference("poi_map");
                if (pref != null) {
                    pref.setText(result);
                    pref.overwriteSummary(new File(result).getName());
                }
            }
        }
    }

    @Override
    public boolean onBackPressedShouldIntercept(){
        // Returning true consumes the back press. The rebuild starts, and the next back press
        // leaves once the flag is cleared.
        if (mapListChanged){
            restauraBaseDatosMapas();
            return true;
        } else return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // When config.killed is set, the lite layout is loaded. Its set of keys is why the lookups
        // in goPreferences are null-checked.
        setPreferencesFromResource(Aplicacion.instance.config.killed ? R.xml.preferences_maps_lite : R.xml.preferences_maps, rootKey);
        goPreferences();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // the file chooser replaces the edit dialog for the POI file preference
        androidx.preference.Preference.OnPreferenceClickListener listener = preference.getOnPreferenceClickListener();
        // The identity check skips the text edit dialog for the POI preference, whose click opens
        // the file chooser instead.
        if(listener != fileListener)
            super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flags are cleared before the job is submitted, so a quick pause and resume does not
        // queue the refresh twice.
        if (garminChanged||mfChanged) {
            garminChanged = false;
            mfChanged = false;
            Aplicacion.instance.mainExecutor.submit(() -> {
                MapRefresher.getInstance().notifyChange(null);
                Aplicacion.instance.progressNotifier.publish(new CacheClearedEvent());
            });
        }
        if (resetCache) {
            // The instance is captured on the calling thread. The purge then runs on mainExecutor.
            MapDatabase mapDatabase = MapDatabase.getInstance();
            Aplicacion.instance.mainExecutor.submit(() -> {
                try {
                    // A SQLite failure during the purge is swallowed, and the database is closed
                    // in finally either way. resetCache is not cleared here.
                    mapDatabase.clearCache();
                } catch(SQLiteException ex) {
                    // Do nothing
                } finally {
                    mapDatabase.close();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must take focus to receive key events, which makes this key listener a second
        // way to catch back presses besides the activity hook.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if( keyCode == KeyEvent.KEYCODE_BACK && mapListChanged) {
                restauraBaseDatosMapas();
                return true;
            } else return false;
        });

    }

}
