// Stand-in for MPAndroidChart (com.github.mikephil.charting): a vertical axis, with the room left
// above and below the data in percent of its range: X(top), W(bottom).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public float spaceTop = 10f;
    public float spaceBottom = 10f;

    /** Room above the data, percent of the range. */
    public void X(float percent) {
        this.spaceTop = percent;
    }

    /** Room below the data, percent of the range. */
    public void W(float percent) {
        this.spaceBottom = percent;
    }
}
