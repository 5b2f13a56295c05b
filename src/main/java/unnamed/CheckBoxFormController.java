package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

/**
 * Form field with one check box. Its value is a Boolean and prints as "true" or "false".
 */
public class CheckBoxFormController extends FormElement {
    private final boolean checked;
    private CheckBox checkBox;

    public CheckBoxFormController(Context context, String name, String label, boolean checked) {
        super(context, name, label, false);
        this.checked = checked;
    }

    @Override
    public View createFieldView(ViewGroup parent) {
        checkBox = new CheckBox(getContext());
        if (getModel().getValue(getName()) == null) getModel().setValue(getName(), checked);
        refresh();
        checkBox.setOnCheckedChangeListener((button, isChecked) -> getModel().setValue(getName(), isChecked));
        return checkBox;
    }

    @Override
    public void refresh() {
        checkBox.setChecked(Boolean.TRUE.equals(getModel().getValue(getName())));
    }
}
