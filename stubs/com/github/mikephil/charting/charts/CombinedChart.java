// Stand-in for MPAndroidChart (com.github.mikephil.charting): a chart combining several kinds of
// data. Only line data is held and drawn (as LineChart); the other kinds are never present.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.ChartData;

public class CombinedChart extends LineChart {

    public enum DrawOrder {
        BAR, BUBBLE, LINE, CANDLE, SCATTER
    }

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawOrder[] getDrawOrder() {
        return new DrawOrder[]{DrawOrder.LINE};
    }

    public ChartData getBarData() {
        return null;
    }

    public ChartData getBubbleData() {
        return null;
    }

    public ChartData getCandleData() {
        return null;
    }

    public ChartData getScatterData() {
        return null;
    }
}
