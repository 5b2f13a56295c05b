// Stand-in for MPAndroidChart (com.github.mikephil.charting): a chart value, x and y with an
// optional attached object.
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
    public float getX() {
        return x;
    }

    /** The attached object. */
    public Object getData() {
        return data;
    }
}
