// Stand-in for MPAndroidChart (com.github.mikephil.charting): the text written in a corner of
// the chart. l(text) is the name the app calls for setText.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    public String text = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** Same as setText. */
    public void l(String text) {
        setText(text);
    }
}
