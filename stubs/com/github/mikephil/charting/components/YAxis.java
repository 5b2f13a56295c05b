// Stand-in for MPAndroidChart (com.github.mikephil.charting): a vertical axis, with the room left
// above and below the data in percent of its range: setSpaceTop(top), setSpaceBottom(bottom).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public float spaceTop = 10f;
    public float spaceBottom = 10f;

    /** Room above the data, percent of the range. */
    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    /** Room below the data, percent of the range. */
    public void setSpaceBottom(float percent) {
        this.spaceBottom = percent;
    }
}
