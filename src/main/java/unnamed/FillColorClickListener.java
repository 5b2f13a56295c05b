/*
 * Holds the references the fill colour click needs and hands them all, with the clicked view, to a
 * static handler on the segment list activity, so the listener keeps no state of its own.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.actividades.ActivityTrackSegList;

/**
 * Click on the fill colour swatch of the segment properties dialog: opens the colour picker for
 * the first selected segment (ActivityTrackSegList.onFillColorClicked).
 */
public class FillColorClickListener implements View.OnClickListener {
    private final ActivityTrackSegList activity;
    private final PolylineShape first;
    private final View fillColorView;
    private final DepthCounter color;
    private final FlagHolder fillFlag;
    private final SwitchCompat fillSwitch;

    public FillColorClickListener(ActivityTrackSegList activity, PolylineShape first, View fillColorView,
                                  DepthCounter color, FlagHolder fillFlag, SwitchCompat fillSwitch) {
        this.activity = activity;
        this.first = first;
        this.fillColorView = fillColorView;
        this.color = color;
        this.fillFlag = fillFlag;
        this.fillSwitch = fillSwitch;
    }

    @Override
    public void onClick(View v) {
        // The arguments pass through in the order the constructor received them, with the clicked
        // view last.
        ActivityTrackSegList.onFillColorClicked(activity, first, fillColorView, color, fillFlag, fillSwitch, v);
    }
}
