/*
 * Carries the segment properties dialog's widgets and the segments being edited to the dialog's
 * button. On click it forwards all of them, together with the dialog and the button index, to the
 * activity's static applySegmentProperties, which does the real work. The listener reads no widget
 * values and keeps no state of its own, so the widgets are read only when the click arrives.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.actividades.ActivityTrackSegList;

import java.util.ArrayList;

/**
 * OK of the segment properties dialog: applies the dialog's values to the selected segments
 * (ActivityTrackSegList.applySegmentProperties).
 */
public class SegmentPropertiesListener implements DialogInterface.OnClickListener {
    private final ActivityTrackSegList activity;
    private final EditText descr;
    private final EditText name;
    private final TextView treeTextView;
    /**
     * The segments the dialog edits; this is a reference to the caller's list, not a copy.
     */
    private final ArrayList<PolylineShape> segs;
    private final SwitchCompat fillSwitch;
    private final DepthCounter strokeColor;
    private final DepthCounter fillColor;
    private final String[] widths;
    private final FormatSpinnerAdapter widthSpinner;

    public SegmentPropertiesListener(ActivityTrackSegList activity, EditText descr, EditText name, TextView treeTextView,
                                     ArrayList<PolylineShape> segs, SwitchCompat fillSwitch, DepthCounter strokeColor,
                                     DepthCounter fillColor, String[] widths, FormatSpinnerAdapter widthSpinner) {
        this.activity = activity;
        this.descr = descr;
        this.name = name;
        this.treeTextView = treeTextView;
        this.segs = segs;
        this.fillSwitch = fillSwitch;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.widths = widths;
        this.widthSpinner = widthSpinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is passed on unchanged, so the handler, not this class, decides what each dialog
        // button does.
        ActivityTrackSegList.applySegmentProperties(activity, descr, name, treeTextView, segs, fillSwitch,
                strokeColor, fillColor, widths, widthSpinner, dialog, which);
    }
}
