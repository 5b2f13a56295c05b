/*
 * Shows a chooser of move destinations, dropping any target whose source data is absent right now,
 * and passes the tapped one to a listener. Labels are built from the filtered list in its own
 * order, and the click handler indexes that same list, so a dialog row maps straight back to its
 * MoveTarget.
 */
package unnamed;

import android.content.DialogInterface;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class MoveTargetDialog {

    public enum MoveTarget {
        POINT(0),
        ROUTE(1),
        TRACK(2),
        MAP_CENTRE(3),
        GPS(4);

        public final int index;
        public final String label;

        MoveTarget(int index) {
            this.index = index;
            // Reads the label at this constant's index from a string-array resource when the enum
            // class initialises, so the application instance must already exist and the array
            // needs at least five entries.
            this.label = Aplicacion.instance.getResources().getStringArray(R.array.entries_list_ira_entr)[index];
        }

        public static MoveTarget[] allTargets() {
            return new MoveTarget[]{POINT, ROUTE, TRACK, MAP_CENTRE, GPS};
        }

        /**
         * POINT and MAP_CENTRE are always offered; the others depend on the route tracker, the
         * current track's points and the last location.
         */
        public boolean isAvailable() {
            switch (index) {
                case 0:
                case 3:
                    return true;
                case 1:
                    return RouteTracker.getInstance().hasRoute();
                case 2:
                    return TrackLogger.getInstance().getCurrentTrack().hasPoints();
                case 4:
                    return LocationService.getInstance().getLocation(true) != null;
            }
            return false;
        }
    }

    public interface Listener {
        void onTargetSelected(MoveTarget result);
    }

    public static String labelOf(MoveTarget target) {
        return target.label;
    }

    public static void showMoveDialog(MiSherlockFragmentActivity activity, Listener listener, MoveTarget... targets) {
        List<MoveTarget> list = new ArrayList<>();
        for (MoveTarget target : targets) {
            if (target.isAvailable()) {
                list.add(target);
            }
        }

        String[] labels = list.stream()
                .map(MoveTargetDialog::labelOf)
                .collect(Collectors.toList())
                .toArray(new String[0]);

        new ChoiceDialog2().show(activity,
                (dialog, which) -> onMoveTargetClicked(listener, list, dialog, which),
                labels,
                activity.getString(R.string.move_to));
    }

    public static void onMoveTargetClicked(Listener listener, List<MoveTarget> targets, DialogInterface dialog, int which) {
        // which is the tapped row's position, and it is valid here because the labels came from
        // this same list.
        MoveTarget target = targets.get(which);
        listener.onTargetSelected(target);
    }
}
