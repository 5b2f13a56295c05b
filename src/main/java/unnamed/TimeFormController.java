/*
 * Shows a form value as "HH:mm" text in an EditText that takes no typing. A click or gaining focus
 * opens a 24-hour TimePickerDialog that starts from the stored value, and the chosen time is
 * written back to the model as zero-padded text before refresh copies it into the field. A default
 * time fills the model only when it holds no value yet.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Locale;

/**
 * Time of day form field, as "HH:mm" text. The value changes only through the time picker.
 */
public class TimeFormController extends FormElement {
    private final String defaultTime;
    private EditText editText;
    private TimePickerDialog dialog;

    public TimeFormController(Context context, String name, String label, boolean required, String defaultTime) {
        super(context, name, label, required);
        this.defaultTime = defaultTime;
    }

    @Override
    public View createFieldView(ViewGroup parent) {
        editText = new EditText(getContext());
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        // With no key listener the text cannot be typed, so the model changes only through the
        // picker.
        editText.setKeyListener(null);
        if (defaultTime != null && getModel().getValue(getName()) == null) {
            getModel().setValue(getName(), defaultTime);
        }
        refresh();
        editText.setOnClickListener(v -> showTimePicker());
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) showTimePicker();
        });
        return editText;
    }

    private void showTimePicker() {
        // One tap can fire both the click and the focus listener; the open dialog blocks a second
        // picker until it is dismissed.
        if (dialog != null) return;
        int hour = 0;
        int minute = 0;
        Object value = getModel().getValue(getName());
        if (value != null) {
            // A value such as "7:5" gives 07:05; "9" keeps hour 9, then parts[1] throws and the
            // minute stays 0.
            String[] parts = value.toString().split(":");
            try {
                hour = Integer.parseInt(parts[0].trim());
                minute = Integer.parseInt(parts[1].trim());
            } catch (Exception ignored) {
                // an unreadable value starts the picker at 00:00
            }
        }
        dialog = new TimePickerDialog(getContext(), (view, h, m) -> {
            // Locale.US keeps ASCII digits, and hour 9, minute 5 become "09:05".
            getModel().setValue(getName(), String.format(Locale.US, "%02d:%02d", h, m));
            refresh();
        }, hour, minute, true);
        // Dropping the reference on dismiss lets the next click open a picker again.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
    }

    @Override
    public void refresh() {
        // editText exists only after createFieldView, so refresh must not run before it.
        Object value = getModel().getValue(getName());
        editText.setText(value != null ? value.toString() : "");
    }
}
