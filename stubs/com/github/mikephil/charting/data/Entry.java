// Stand-in for MPAndroidChart (com.github.mikephil.charting): a chart value, x and y with an
// optional attached object. g() and a() are the names the app calls (getX, getData).
package com.github.mikephil.charting.data;

public class Entry {
    public float x;
    public float y;
    public Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Entry(float x, float y, Object data) {
        this(x, y);
        this.data = data;
    }

    /** The x value. */
    public float g() {
        return x;
    }

    /** The attached object. */
    public Object a() {
        return data;
    }
}
