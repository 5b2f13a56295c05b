// Stand-in for MPAndroidChart (com.github.mikephil.charting): an axis, under the names the app
// calls: D(axis line colour), E(grid line colour).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class AxisBase extends ComponentBase {
    public int axisLineColor = Color.GRAY;
    public int gridColor = Color.LTGRAY;

    /** Axis line colour. */
    public void D(int color) {
        this.axisLineColor = color;
    }

    /** Grid line colour (0 hides the grid). */
    public void E(int color) {
        this.gridColor = color;
    }
}
