// Stand-in for MPAndroidChart (com.github.mikephil.charting): the text written in a corner of
// the chart.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    public String text = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }
}
