/*
 * Presents a date form field as a non-editable single-line EditText that opens a DatePickerDialog
 * on click or on gaining focus. The picked date is stored in the form model under the field's name
 * as a Date. showModelDate and printModel format that Date with the given SimpleDateFormat. The
 * dialog field keeps a second picker from opening until the current one is dismissed.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DatePreference extends FormElement {
    public final Date initialDate;
    public final SimpleDateFormat dateFormat;
    public final TimeZone timeZone;

    public DatePickerDialog dialog = null;
    /**
     * View id is taken from FormModel when the element is constructed; getEditText uses it to find
     * the field again.
     */
    public final int viewId = FormModel.nextViewId();

    public DatePreference(final Context context, final String id, final String label, final boolean required, final SimpleDateFormat dateFormat, final Date defaultDate) {
        super(context, id, label, required);
        this.dateFormat = dateFormat;
        // The picker calendars use the format's time zone, so picked and displayed dates agree.
        this.timeZone = dateFormat.getTimeZone();
        this.initialDate = defaultDate;
    }

    public final void showModelDate(EditText editText) {
        final Date date = (Date) getModel().getValue(getName());
        editText.setText(date != null ? dateFormat.format(date) : "");
    }

    @Override
    public View createFieldView(ViewGroup viewGroup) {
        final EditText editText = new EditText(getContext());
        editText.setId(viewId);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_DATETIME);
        // With no key listener, typing is blocked and the value only changes through the picker.
        editText.setKeyListener(null);
        // A default date overwrites the model value each time the field view is created.
        if (initialDate != null) {
            getModel().setValue(getName(), initialDate);
        }
        showModelDate(editText);
        editText.setOnClickListener((view) -> onClick(editText, view));
        // Both listeners call showDatePicker; its null check on dialog keeps a single picker open
        // when click and focus both fire.
        editText.setOnFocusChangeListener((view, b) -> onFocusChange(editText, view, b));
        return editText;
    }

    public final void onClick(EditText editText, View view) {
        showDatePicker(getContext(), editText);
    }

    public final void onFocusChange(EditText editText, View view, boolean b){
        if (b) {
            showDatePicker(getContext(), editText);
        }
    }

    public final void onDateSet(EditText editText, DatePicker datePicker, int year, int month, int day){
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeZone(timeZone);
        // Only year, month and day are set, so the time of day stays as the calendar's current
        // time; month is zero-based as the picker delivers it.
        calendar.set(year, month, day);
        getModel().setValue(getName(), calendar.getTime());
        editText.setText(dateFormat.format(calendar.getTime()));
    }

    public final void onDismiss(DialogInterface dialog){
        this.dialog = null;
    }

    public final void showDatePicker(Context context, EditText editText) {
        if (this.dialog == null){
            Date date = (Date) getModel().getValue(getName());
            // An empty model value starts the picker on the current date.
            date = date == null ? new Date() : date;
            final Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeZone(timeZone);
            calendar.setTime(date);
            dialog = new DatePickerDialog(context, (view, year, month, day) -> onDateSet(editText, view, year, month, day),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // Clearing dialog on dismiss lets the next click or focus open a new picker.
            dialog.setOnDismissListener((d)->onDismiss(d));
            dialog.show();
            FormField.setButtons(context, dialog);
        }
    }

    @Override
    public String printModel() {
        final Object dateText = getModel().getValue(getName());
        // Anything that is not a Date, including null, prints as an empty string.
        return dateText instanceof Date ? this.dateFormat.format((Date) dateText) : "";
    }

    @Override
    public void refresh() {
        showModelDate(getEditText());
    }

    private EditText getEditText() {
        return getView(null).findViewById(viewId);
    }
}
