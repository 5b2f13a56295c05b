/*
 * Builds one vertical row per form field: the label, the input view from the subclass's
 * createFieldView, then a red error line that starts hidden. The label gets " *" when the field is
 * required at the moment createView runs. setIsRequired changes the flag but does not rebuild an
 * existing label. setError works only after createView has made the error line.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form field shown as its label above the input view, with a line for a validation error below.
 */
public abstract class FormElement extends FormField implements Requirable {
    private final String label;
    private boolean required;
    private TextView errorView;

    public FormElement(Context context, String name, String label, boolean required) {
        super(context, name);
        this.label = label;
        this.required = required;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void setIsRequired(boolean required) {
        this.required = required;
    }

    @Override
    public View createView(ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        // 8dp in pixels, and half of it above and below: at density 2.0 pad is 16, giving 16 px at
        // the sides and 8 px at the top and bottom.
        int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        TextView labelView = new TextView(getContext());
        // A null label stays null instead of becoming "null *".
        labelView.setText(required && label != null ? label + " *" : label);
        row.addView(labelView);
        // The subclass only creates its input view; this row adds it between the label and the
        // error line.
        row.addView(createFieldView(row));
        errorView = new TextView(getContext());
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);
        row.addView(errorView);
        return row;
    }

    public abstract View createFieldView(ViewGroup parent);

    @Override
    public void setError(String error) {
        // Before createView there is no error line, so the call does nothing.
        if (errorView == null) return;
        errorView.setText(error);
        // Null hides the line; any non-null text, even an empty one, shows it.
        errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }
}
