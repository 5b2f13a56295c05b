/*
 * Binds an EditText to the form model under the field's name: createFieldView builds the view,
 * seeds the default, shows the model value, then copies each edit back into the model.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Form field edited as text. The typed text is the field's value.
 */
public class TextFormField extends FormElement {
    private final String hint;
    private final int inputType;
    private final String defaultValue;
    /**
     * Read only in createFieldView, so it must be set before the view is made.
     */
    private boolean multiline;
    /**
     * Null until createFieldView runs, so refresh must not be called before that.
     */
    private EditText editText;

    public TextFormField(Context context, String name, String label, String hint, boolean required, int inputType, String defaultValue) {
        super(context, name, label, required);
        this.hint = hint;
        this.inputType = inputType;
        this.defaultValue = defaultValue;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    @Override
    public View createFieldView(ViewGroup parent) {
        editText = new EditText(getContext());
        editText.setHint(hint);
        if (multiline) {
            editText.setInputType(inputType | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setSingleLine(false);
            editText.setMinLines(3);
        } else {
            editText.setInputType(inputType);
            editText.setSingleLine(true);
        }
        // The default is written to the model only when it holds no value, so a value already set
        // wins.
        if (defaultValue != null && getModel().getValue(getName()) == null) {
            getModel().setValue(getName(), defaultValue);
        }
        // The text is set before the watcher is added, so this first fill does not write back into
        // the model; a later refresh does, storing value.toString().
        refresh();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change stores the whole text; clearing the field stores "", not null.
                getModel().setValue(getName(), s.toString());
            }
        });
        return editText;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        editText.setText(value != null ? value.toString() : "");
    }
}
