/*
 * Shows a non-dismissable storage warning whose only button records the app directory in the
 * global preferences, reloads the directory settings and refreshes the app. The dialog's positive
 * button is bound to warnOnly, which runs validateLegacyStorage.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

public abstract class StorageMigration {

    public static void validateLegacyStorage() {
        SharedPreferences prefs = PreferenceStore.getGlobalPreferences();
        String newDirectory = FileUtils.getAppDirectory().getAbsolutePath();
        // commit writes synchronously, so the flag and path are stored before the settings reload
        // and refresh below.
        prefs.edit()
             .putBoolean("_a11_mig", true)
             .putString("ma_fo_ap", newDirectory)
             .commit();

        AppPreferencesLoader appPreferencesLoader = new AppPreferencesLoader();
        SharedPreferences appPreferences = PreferenceStore.getPreferences(PreferenceStore.getDefaultName());
        appPreferencesLoader.loadDirectoryPreferences(appPreferences, true);
        AppRefresher.refresh(Aplicacion.instance);
    }

    /**
     * Matches the button-click listener signature; dialog and which are ignored.
     */
    public static void warnOnly(DialogInterface dialog, int which) {
        validateLegacyStorage();
    }

    public static void showStorageWarning(Object uiElementContext, Runnable linkClick, boolean cancel) {
        Context context = null;

        if (uiElementContext instanceof Fragment) {
            context = ((Fragment) uiElementContext).getContext();
        } else if (uiElementContext instanceof Activity) {
            context = (Activity) uiElementContext;
        }

        // Any other object, or a Fragment without a Context, shows nothing.
        if (context == null) return;
        AlertDialogBuilder.Builder dialog = new AlertDialogBuilder.Builder(context)
                .setMessage(context.getString(R.string.warn_all_files2, Aplicacion.instance.getPackageName()))
                .setPositiveButton(R.string.i_understand, StorageMigration::warnOnly).setType(3).setCancelable(false);
        // Cancelable is cleared on both the builder and the dialog, leaving the button as the only
        // way out.
        AlertDialogBuilder dlg = dialog.create();
        dlg.setCancelable(false);
        dlg.show();
    }


}
