/*
 * Dialogs and helpers for adding maps. An options dialog routes each button to an activity, to a
 * download prompt or to the folder import. The import path runs showAddMapsDialog, then
 * openFolderPicker, then importFromUri once a tree URI comes back. importFromUri keeps read
 * access, shows a progress dialog and hands importMapFiles to the executor. importMapFiles stores
 * every imported file URI in shared preferences so later imports skip those files, and
 * finishImport closes the dialog and calls the Callback.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityCalibrator;
import com.obdera.oruxmaps.actividades.ActivityCompositeCreationImpl;
import com.obdera.oruxmaps.actividades.ActivityProveedoresMapas;
import com.obdera.oruxmaps.actividades.ActivityWmsCreation2;
import com.obdera.oruxmaps.actividades.ActivityWmtsCreation2;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class MapSourceDialogs {
   public static void showAddMapsDialog(final Activity activity) {
      (new AlertDialogBuilder.Builder(activity)).setTitle(R.string.add_maps2).setMessage(R.string.sel_ext_maps_folder).setPositiveButton(R.string.ok, (dialog, which) -> {
         onFolderPicked(activity, dialog, which);
      }).setNegativeButton(R.string.cancel, null).create().show();
   }

   public static void openFolderPicker(final Activity activity) {
      Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
      // Flag 64 is FLAG_GRANT_PERSISTABLE_URI_PERMISSION, so the grant can later be kept by
      // takePersistableUriPermission.
      intent.addFlags(64);
      // EXTRA_INITIAL_URI exists from API 26. If the start URI cannot be built, the error is
      // ignored and the picker opens at its default place.
      if(Build.VERSION.SDK_INT >= 26) {
         try {
            intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(StorageHelper.toSafUri("/storage/emulated/0/")));
         } catch (Exception ignored) {
         }
      }

      // 3 combines the read (1) and write (2) URI grant flags.
      intent.addFlags(3);

      try {
         // The chosen tree comes back to the activity's result callback under request code 9543.
         // If no app handles the intent, a message is shown instead.
         activity.startActivityForResult(intent, 9543);
      } catch (Exception ignored) {
         Aplicacion.instance.showMessage(R.string.no_activity, 1);
      }

   }

   public static void importFromUri(final MiSherlockFragmentActivity activity, Uri uri, final Callback callback) {
      try {
         // Mode 1 keeps read access only. If this throws, no progress dialog appears and no import
         // starts.
         Aplicacion.instance.getContentResolver().takePersistableUriPermission(uri, 1);
         activity.displayProgressDialog(activity.getString(R.string.proceso_largo), null, false);
         // The progress dialog is closed by finishImport, which importMapFiles posts at its end
         // whether or not the folder could be listed.
         Aplicacion.instance.mainExecutor.execute(() -> {
            importMapFiles(activity, uri, callback);
         });
      } catch (Exception ignored) {
         Aplicacion.instance.showMessage(R.string.err_permission, 1);
      }

   }

   public static void showMapOptions(final Activity activity, final ActivityResultLauncher dispatcher) {
      CustomDialog.Builder builder = new CustomDialog.Builder(activity);
      ViewGroup layout = (ViewGroup)View.inflate(activity, R.layout.new_map_opts, null);
      // In that build the ll_ign row is shown, and ll_img and ll_mapsforge are hidden.
      if(BuildFlags.spainBuild) {
         layout.findViewById(R.id.ll_ign).setVisibility(View.VISIBLE);
         layout.findViewById(R.id.ll_img).setVisibility(View.GONE);
         layout.findViewById(R.id.ll_mapsforge).setVisibility(View.GONE);
      }

      builder.setView(layout);
      builder.setCancelable(true);
      builder.setNegativeButton(R.string.cancel, null);
      builder.setCanceledOnTouchOutside(true);
      final CustomDialog customDialog = builder.create();
      // One listener serves all eight buttons; onOptionClicked tells them apart by view id.
      View.OnClickListener clickListener = (view) -> {
         onOptionClicked(activity, dispatcher, customDialog, view);
      };
      layout.findViewById(R.id.b_v_ign).setOnClickListener(clickListener);
      layout.findViewById(R.id.b_v_maps).setOnClickListener(clickListener);
      layout.findViewById(R.id.b_comp_on).setOnClickListener(clickListener);
      layout.findViewById(R.id.b_other).setOnClickListener(clickListener);
      layout.findViewById(R.id.b_wms).setOnClickListener(clickListener);
      layout.findViewById(R.id.b_wmts).setOnClickListener(clickListener);
      layout.findViewById(R.id.b_image).setOnClickListener(clickListener);
      layout.findViewById(R.id.b_add_folder).setOnClickListener(clickListener);
      customDialog.show();
   }

   public static void importMapFiles(final MiSherlockFragmentActivity activity, Uri uri, final Callback callback) {
      DocumentNode folder = DocumentNode.fromUri(activity, uri);
      SharedPreferences prefs = PreferenceStore.getDefault();
      Set existingMaps = prefs.getStringSet("ext_maps_map", null);
      // URIs already imported come from the ext_maps_map and ext_maps_themes preference sets, or
      // start empty when a set is missing. They grow in the loop and are written back at the end.
      Set importedMapUris = (Set)(existingMaps == null ? new StringSetList() : new StringSetList(existingMaps));
      Set existingThemes = prefs.getStringSet("ext_maps_themes", null);
      Set importedThemeUris = (Set)(existingThemes == null ? new StringSetList() : new StringSetList(existingThemes));
      // A folder that cannot be resolved or listed gives null and takes the error branch below.
      DocumentNode[] files = folder == null ? null : folder.listFiles();
      if (files != null) {
         List newMaps = new ArrayList();
         List newThemes = new ArrayList();
         MapDatabase db = MapDatabase.getInstance().open();

         try {
            db.begin();
            for (DocumentNode file : files) {
               String name = file.getName();
               if (name != null) {
                  // Files are sorted by extension only: .pdf and .map go to the map readers, .zip
                  // to the theme collector. Other names and null names are skipped.
                  if (name.endsWith(".pdf") || name.endsWith(".map")) {
                     String mapUri = file.getUri().toString();
                     // Matching uses the full document URI string. With a.map already recorded, a
                     // folder holding a.map, b.pdf and c.zip reads only b.pdf and c.zip.
                     if (importedMapUris.contains(mapUri)) {
                        continue;
                     }

                     try {
                        MapSource map = null;
                        if (name.endsWith(".map")) {
                           map = MapFileReader.read(name, mapUri, (FileInputStream)activity.getContentResolver().openInputStream(file.getUri()));
                        } else if (name.endsWith(".pdf")) {
                           map = PdfMapReader.read(activity.getContentResolver().openInputStream(file.getUri()), name, mapUri);
                        }

                        // A null map or an exception leaves the URI unrecorded, so that file is
                        // tried again on the next import.
                        if (map != null) {
                           db.addMap(map);
                           newMaps.add(map);
                           importedMapUris.add(mapUri);
                        }
                     } catch (Exception ignored) {
                     }
                  } else if (name.endsWith(".zip")) {
                     String themeUri = file.getUri().toString();
                     if (importedThemeUris.contains(themeUri)) {
                        continue;
                     }

                     // The archive's URI is recorded only if it added at least one entry.
                     int startSize = newThemes.size();
                     try {
                        MapThemeManager.collectZipEntries(newThemes, Aplicacion.instance.getContentResolver().openInputStream(file.getUri()), themeUri, name);
                        if (newThemes.size() > startSize) {
                           importedThemeUris.add(themeUri);
                        }
                     } catch (Exception ignored) {
                     }
                  }
               }
            }
         } catch (Exception ignored) {
         } finally {
            // The finally block closes the database even when the loop stops on an exception. Maps
            // read before that point are still passed on below.
            db.close();
         }

         if (!newMaps.isEmpty()) {
            Aplicacion.instance.dataStore.getMapStore().addAll(newMaps);
         }

         if (!newThemes.isEmpty()) {
            MapThemeManager.scheduleReload();
         }

         // Both sets are written back even when nothing new was found.
         PreferenceStore.getEditor().putStringSet("ext_maps_themes", importedThemeUris).putStringSet("ext_maps_map", importedMapUris).apply();
      } else {
         Aplicacion.instance.showMessage(R.string.err_permission, 1);
      }

      // This method runs on the executor when started from importFromUri, so the UI step is posted
      // back to the main thread.
      Aplicacion.instance.runOnMainThread(() -> {
         finishImport(activity, callback);
      });
   }

   public static void onFolderPicked(Activity activity, DialogInterface dialog, int which) {
      openFolderPicker(activity);
   }

   public static void onIgnConfirmed(DialogInterface dialog, int which) {
      VectorMapManager.downloadDefaultMaps();
   }

   public static void finishImport(final MiSherlockFragmentActivity activity, final Callback callback) {
      activity.dismissProgressDialog();
      callback.onComplete();
   }

   public static void showIgnInfo(Activity activity) {
      File vectorMapFile = new File(Aplicacion.instance.config.rootDirectory, "mapas vectoriales" + File.separator + "vtiles_cnig.map.json");
      File vectorMapFile2 = new File(Aplicacion.instance.config.rootDirectory, "mapas vectoriales" + File.separator + "Espa\u00f1a vectorial.map.json");
      (new AlertDialogBuilder.Builder(activity)).setMessage(vectorMapFile.exists() != true && vectorMapFile2.exists() != true ? R.string.msg_dn_ign : R.string.msg_up_ign).setPositiveButton(R.string.ok, (dialog, which) -> {
         onIgnConfirmed(dialog, which);
      }).setNegativeButton(R.string.cancel, null).create().show();
   }

   public static void onOptionClicked(Activity activity, ActivityResultLauncher dispatcher, CustomDialog customDialog, View view) {
      int vid = view.getId();
      if(vid == R.id.b_v_ign) {
         showIgnInfo(activity);
      } else if(vid == R.id.b_v_maps) {
         MapListLauncher.launch(activity);
      } else if (vid == R.id.b_comp_on) {
         Intent intent = new Intent(activity, ActivityCompositeCreationImpl.class);
         intent.putExtra("cuadrado", false);
         dispatcher.launch(intent);
      } else if (vid == R.id.b_other) {
         // In that build the button opens a web page in any app that handles ACTION_VIEW, ignoring
         // failures. Otherwise it opens the map providers activity through the launcher.
         if (BuildFlags.spainBuild) {
            String url = "http://centrodedescargas.cnig.es/CentroDescargas/loadMapasMoviles.do";
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));

            try {
               activity.startActivity(intent);
            } catch (Exception ignored) {
            }
         } else {
            Intent intent = new Intent(activity, ActivityProveedoresMapas.class);
            dispatcher.launch(intent);
         }
      } else if(vid == R.id.b_wms) {
         Intent intent = new Intent(activity, ActivityWmsCreation2.class);
         dispatcher.launch(intent);
      } else if (vid == R.id.b_add_folder) {
         showAddMapsDialog(activity);
      } else if(vid == R.id.b_wmts) {
         Intent intent = new Intent(activity, ActivityWmtsCreation2.class);
         dispatcher.launch(intent);
      } else if (vid == R.id.b_image) {
         Intent intent = new Intent(activity, ActivityCalibrator.class);
         dispatcher.launch(intent);
      }

      // The dialog is dismissed after every click, once the chosen action has been started.
      customDialog.dismiss();
   }

   /**
    * Called on the main thread after an importFromUri import ends and its progress dialog is gone.
    */
   public interface Callback {
      void onComplete();
   }
}
