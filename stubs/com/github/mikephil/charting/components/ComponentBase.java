// Stand-in for MPAndroidChart (com.github.mikephil.charting): what every chart component has,
// under the names the app calls: g(enabled), h(text colour).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {
    public boolean enabled = true;
    public int textColor = Color.BLACK;

    /** Shows or hides the component. */
    public void g(boolean enabled) {
        this.enabled = enabled;
    }

    /** Text colour. */
    public void h(int color) {
        this.textColor = color;
    }
}
