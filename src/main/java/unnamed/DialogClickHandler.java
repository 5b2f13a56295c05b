/*
 * Adapts a dialog button press to CoordinatesDialog.onDialogClick. The constructor captures the
 * preferences, adapter callback, activity, position, coordinate array, save flag, and the dialog's
 * check box and text field. onClick forwards all of them, followed by the dialog and the pressed
 * button.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final FormatSpinnerAdapter callback;
    public final Activity activity;
    public final double latitude;
    public final double longitude;
    /**
     * Only the array reference is stored, so writes made to the array before the click are what
     * onDialogClick receives.
     */
    public final double[] coordinates;
    public final boolean saveCoordinates;
    public final CheckBox checkBox;
    public final EditText editText;

    public DialogClickHandler(SharedPreferences prefs, FormatSpinnerAdapter callback,
                       Activity activity, double latitude, double longitude,
                       double[] coordinates, boolean saveCoordinates,
                       CheckBox checkBox, EditText editText) {
        this.prefs = prefs;
        this.callback = callback;
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinates = coordinates;
        this.saveCoordinates = saveCoordinates;
        this.checkBox = checkBox;
        this.editText = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the button constant or item index that Android passes, handed on unchanged.
        CoordinatesDialog.onDialogClick(prefs, callback, activity, latitude, longitude,
                coordinates, saveCoordinates, checkBox, editText, dialog, which);
    }
}
