/*
 * Builds the filter dialog from the select_wpt layout and wires two buttons that open multi-choice
 * pickers over track names and waypoint types. On OK it turns the checkboxes and picker choices
 * into a condition string in out, then calls onApply. The choices live in boolean arrays captured
 * by the lambdas, so they persist across picker openings while the dialog is shown. Cancel leaves
 * out untouched and skips onApply.
 */
package unnamed;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The waypoint list's filter dialog (layout select_wpt). On OK it writes into out the SQL
 * condition over the pois table the chosen filters make (by track, type, date, without folder,
 * optionally inverted), or "--back--" for "only the checked waypoints", or nothing for "reset",
 * and runs onApply.
 */
public class FilterDialog {

    public static void show(MiSherlockFragmentActivity act, TrackNameCache trackNames, StringBuilder out, Runnable onApply, boolean showFolderNot) {
        final View v = View.inflate(act, R.layout.select_wpt, null);
        // The distance row is always hidden here; the no-folder box is shown only when
        // showFolderNot is set.
        v.findViewById(R.id.ll_dist).setVisibility(View.GONE);
        v.findViewById(R.id.Cb_not_folder).setVisibility(showFolderNot ? View.VISIBLE : View.GONE);
        final CheckBox ckTrack = v.findViewById(R.id.CheckBoxTrack);
        final CheckBox ckType = v.findViewById(R.id.CheckBoxTipo);
        final CheckBox ckDate = v.findViewById(R.id.CheckBoxFecha);
        final CheckBox ckInverse = v.findViewById(R.id.CheckBoxInv);
        final CheckBox ckChecked = v.findViewById(R.id.CheckBoxChecked);
        final CheckBox ckReset = v.findViewById(R.id.CheckResetFilter);
        final CheckBox ckNoFolder = v.findViewById(R.id.Cb_not_folder);
        final Button trackButton = v.findViewById(R.id.SpinnerTrack);
        final Button typeButton = v.findViewById(R.id.SpinnerTipo);
        final DatePicker from = v.findViewById(R.id.DatePickerDesde);
        final DatePicker to = v.findViewById(R.id.DatePickerHasta);

        final String[] trackItems = new String[trackNames.size()];
        for (int i = 0; i < trackItems.length; i++) trackItems[i] = String.valueOf(trackNames.getItem(i));
        // Sorting happens before trackChecked is created, so index i in both arrays refers to the
        // same name when the OK handler reads them.
        Arrays.sort(trackItems);
        final boolean[] trackChecked = new boolean[trackItems.length];
        trackButton.setOnClickListener(b -> MultiChoiceDialog.show(act, null, trackItems, trackChecked, true, true, (items, checked) -> {
            trackButton.setText(joinChecked(items, checked, "\n"));
            ckTrack.setChecked(true);
        }));

        // Type names are not sorted, because index i of typeItems and typeChecked must match
        // types.get(i), whose id goes into the condition.
        final List<IconEntry> types = MapOverlayItem.getTypeTable().getTypes();
        final String[] typeItems = new String[types.size()];
        for (int i = 0; i < typeItems.length; i++) typeItems[i] = types.get(i).name;
        final boolean[] typeChecked = new boolean[typeItems.length];
        typeButton.setOnClickListener(b -> MultiChoiceDialog.show(act, null, typeItems, typeChecked, true, true, (items, checked) -> {
            typeButton.setText(joinChecked(items, checked, "\n"));
            ckType.setChecked(true);
        }));

        new AlertDialog.Builder(act)
                .setView(v)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Clears any condition left from an earlier OK so the new one replaces it.
                    out.setLength(0);
                    // Reset wins over the checked-only option, which wins over the filters: with
                    // both reset and checked ticked, out stays empty.
                    if (ckReset.isChecked()) {
                        // no condition: the whole list
                    } else if (ckChecked.isChecked()) {
                        out.append("--back--");
                    } else {
                        List<String> parts = new ArrayList<>();
                        if (ckTrack.isChecked()) {
                            List<String> names = new ArrayList<>();
                            for (int i = 0; i < trackItems.length; i++) {
                                // Track names are quoted and escaped because they go straight into
                                // the SQL text; type ids are numbers and are written bare.
                                if (trackChecked[i]) names.add(DatabaseUtils.sqlEscapeString(trackItems[i]));
                            }
                            // A ticked box with nothing picked adds no part, so it does not filter
                            // at all.
                            if (!names.isEmpty()) parts.add("poitrack IN (SELECT _id FROM tracks WHERE trackname IN (" + String.join(",", names) + "))");
                        }
                        if (ckType.isChecked()) {
                            List<String> ids = new ArrayList<>();
                            for (int i = 0; i < typeItems.length; i++) {
                                if (typeChecked[i]) ids.add(String.valueOf(types.get(i).id));
                            }
                            if (!ids.isEmpty()) parts.add("poitipo IN (" + String.join(",", ids) + ")");
                        }
                        if (ckDate.isChecked()) {
                            Calendar c = Calendar.getInstance();
                            c.set(from.getYear(), from.getMonth(), from.getDayOfMonth(), 0, 0, 0);
                            // Calendar.set keeps the milliseconds of the current time, so dividing
                            // and multiplying by 1000 drops them; the end adds 999 to reach the
                            // last millisecond of 23:59:59, so a single day spans 86,399,999 ms.
                            long start = c.getTimeInMillis() / 1000 * 1000;
                            c.set(to.getYear(), to.getMonth(), to.getDayOfMonth(), 23, 59, 59);
                            long end = c.getTimeInMillis() / 1000 * 1000 + 999;
                            parts.add("poitime BETWEEN " + start + " AND " + end);
                        }
                        // Also checks showFolderNot, so a hidden box never adds the folder part.
                        if (showFolderNot && ckNoFolder.isChecked()) {
                            parts.add("(poifolder IS NULL OR poifolder='')");
                        }
                        // Parts are ANDed inside one pair of brackets, and invert puts NOT before
                        // the whole group; with no parts neither is written and out stays empty.
                        if (!parts.isEmpty()) {
                            String condition = "(" + String.join(" AND ", parts) + ")";
                            out.append(ckInverse.isChecked() ? "NOT " + condition : condition);
                        }
                    }
                    onApply.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String joinChecked(String[] items, boolean[] checked, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (checked[i]) {
                // The separator goes only between checked items: A, B, C checked true, false, true
                // give A and C joined by it, and none checked gives an empty string.
                if (sb.length() > 0) sb.append(separator);
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
