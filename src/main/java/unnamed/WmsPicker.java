/*
 * Lets the user pick a WMS source from a dialog spinner, preselecting the name last saved under
 * "l_wms_m". OK saves the chosen name under that key and passes the layer to the listener, while
 * Cancel closes without changes. An empty repository shows a message and no dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.List;

public abstract class WmsPicker {
    public static void showWmsDialog(Activity act, WmsPicker.WmsSelectionListener listener) {
        List wmsList = Aplicacion.instance.dataStore.getWmsRepository().getAll();
        if (wmsList.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.no_wms, 0, 2);
        } else {
            int wmsCount = wmsList.size();
            String[] names = new String[wmsCount];
            String selectedName = PreferenceStore.getPreferences().getString("l_wms_m", null);
            int originalSelection = 0;

            for(int i = 0; i < wmsCount; ++i) {
                names[i] = ((MapSource)wmsList.get(i)).getName();
                // With duplicate names the last match wins, and no match, including no saved name,
                // leaves the first entry selected.
                if (names[i].equals(selectedName)) {
                    originalSelection = i;
                }
            }

            View v = View.inflate(act, R.layout.wms_sel, null);
            Spinner sp = (Spinner)v.findViewById(R.id.sp);
            ArrayAdapter adapter = new ArrayAdapter(act, R.layout.myspinnertextview, names);
            adapter.setDropDownViewResource(17367049);
            sp.setAdapter(adapter);
            sp.setSelection(originalSelection);
            AppDialog.Builder mDialog = new AppDialog.Builder(act);
            mDialog.setView(v).setPositiveButton(R.string.ok, (d, w) -> onWmsChosen(sp, wmsList, listener, d, w)).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    public static void onWmsChosen(Spinner sp, List wmsList, WmsPicker.WmsSelectionListener listener, DialogInterface c, int w) {
        // Spinner positions match list indexes because the names were built in list order, and
        // each entry must be a WmsLayer for this cast.
        WmsLayer md = (WmsLayer)wmsList.get(sp.getSelectedItemPosition());
        PreferenceStore.edit().putString("l_wms_m", md.getName()).apply();
        listener.onSelected(md);
    }

    public interface WmsSelectionListener {
        void onSelected(WmsLayer mapSource);
    }
}
