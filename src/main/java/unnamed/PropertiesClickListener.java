/*
 * Holds the shape and the dialog's widgets from when the dialog is built until the OK click. It
 * then passes them, with the clicked dialog and button, to PropertyDialogs.applyFromDialog, which
 * does the work.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The OK button of the shape properties dialog: writes the dialog's name, description, colours,
 * width and fill to the shape (PropertyDialogs.applyFromDialog).
 */
public class PropertiesClickListener implements DialogInterface.OnClickListener {
    /**
     * The widgets themselves are stored, not their values, so applyFromDialog sees whatever they
     * hold at click time.
     */
    public final PolylineShape shape;
    public final EditText description;
    public final EditText name;
    public final DepthCounter colorStroke;
    public final String[] sizes;
    public final FormatSpinnerAdapter spinnerAdapter;
    public final SwitchCompat filledSwitch;
    public final DepthCounter colorFill;
    public final PropertyDialogs.Callback callback;

    public PropertiesClickListener(PolylineShape shape, EditText description, EditText name, DepthCounter colorStroke, String[] sizes,
                                   FormatSpinnerAdapter spinnerAdapter, SwitchCompat filledSwitch, DepthCounter colorFill, PropertyDialogs.Callback callback) {
        this.shape = shape;
        this.description = description;
        this.name = name;
        this.colorStroke = colorStroke;
        this.sizes = sizes;
        this.spinnerAdapter = spinnerAdapter;
        this.filledSwitch = filledSwitch;
        this.colorFill = colorFill;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PropertyDialogs.applyFromDialog(shape, description, name, colorStroke, sizes, spinnerAdapter, filledSwitch, colorFill, callback, dialog, which);
    }
}
