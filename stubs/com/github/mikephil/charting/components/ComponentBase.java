// Stand-in for MPAndroidChart (com.github.mikephil.charting): what every chart component has:
// setEnabled(enabled), setTextColor(text colour).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {
    public boolean enabled = true;
    public int textColor = Color.BLACK;

    /** Shows or hides the component. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Text colour. */
    public void setTextColor(int color) {
        this.textColor = color;
    }
}
