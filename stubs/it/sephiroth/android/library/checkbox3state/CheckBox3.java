package it.sephiroth.android.library.checkbox3state;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import java.util.Arrays;

/**
 * Stand-in for checkbox3state's CheckBox3: a CheckBox with a third, indeterminate state. The
 * cycle (a string-array resource of "unchecked", "indeterminate", "checked") says which states a
 * tap goes through; the indeterminate state is drawn half transparent.
 */
public class CheckBox3 extends CheckBox {

    private String[] cycle = {"unchecked", "checked"};
    private boolean indeterminate;

    public CheckBox3(Context context) {
        super(context);
    }

    public CheckBox3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCycle(int arrayRes) {
        String[] c = getResources().getStringArray(arrayRes);
        if (c.length > 0) {
            cycle = c;
        }
    }

    public void setChecked(boolean checked, boolean indeterminate) {
        this.indeterminate = indeterminate;
        setAlpha(indeterminate ? 0.5f : 1f);
        super.setChecked(checked);
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public void toggle() {
        String state = indeterminate ? "indeterminate" : isChecked() ? "checked" : "unchecked";
        int i = Arrays.asList(cycle).indexOf(state);
        String next = cycle[(i + 1) % cycle.length];
        setChecked("checked".equals(next), "indeterminate".equals(next));
    }
}
