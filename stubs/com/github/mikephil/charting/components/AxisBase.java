// Stand-in for MPAndroidChart (com.github.mikephil.charting): an axis: setAxisLineColor(axis line
// colour), setGridColor(grid line colour).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class AxisBase extends ComponentBase {
    public int axisLineColor = Color.GRAY;
    public int gridColor = Color.LTGRAY;

    /** Axis line colour. */
    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    /** Grid line colour (0 hides the grid). */
    public void setGridColor(int color) {
        this.gridColor = color;
    }
}
