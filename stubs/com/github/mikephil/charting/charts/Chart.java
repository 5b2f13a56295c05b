// Stand-in for MPAndroidChart (com.github.mikephil.charting): the base of the chart views (a view group, as
// in the library); it
// holds the data, the components (description, legend, axes), the marker view and the listeners.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;

import unnamed.ChartData;
import unnamed.ChartGestureListener;
import unnamed.ChartValueSelectedListener;
import unnamed.ViewPortHandler;

public abstract class Chart extends ViewGroup {
    public ChartData data;
    public String noDataText = "No chart data available.";
    public int maxVisibleValueCount = 100;
    public boolean dragEnabled = true;
    public boolean pinchZoom = true;
    public final Description description = new Description();
    public final Legend legend = new Legend();
    public final ViewPortHandler viewPortHandler = new ViewPortHandler();
    public MarkerView marker;
    public ChartGestureListener gestureListener;
    public ChartValueSelectedListener selectionListener;

    public Chart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public void setData(ChartData data) {
        this.data = data;
        invalidate();
    }

    public ChartData getData() {
        return data;
    }

    /** Removes the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartGestureListener(ChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(ChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }
}
