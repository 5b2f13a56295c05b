package unnamed;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * A line of a chart with how it is drawn: colour and width, the area under it, circles at the
 * points, value labels, dashes and the y axis it belongs to.
 */
public class ChartLineSet extends ChartMarker {

    public enum Mode {
        LINEAR, CUBIC_BEZIER
    }

    public enum LineMode {
        LINEAR, CUBIC_BEZIER
    }

    public YAxis.AxisSide axisSide = YAxis.AxisSide.LEFT;
    public int color = Color.rgb(140, 234, 255);
    public int fillColor = Color.rgb(140, 234, 255);
    public int circleColor = Color.rgb(140, 234, 255);
    public int highlightColor = Color.rgb(255, 187, 115);
    public int valueTextColor = Color.BLACK;
    public float lineWidth = 1f;
    public float circleRadius = 4f;
    public float circleHoleRadius = 2f;
    public float valueTextSize = 17f;
    public Typeface valueTypeface;
    public boolean drawFilled;
    public boolean drawCircles = true;
    public boolean drawCircleHole = true;
    public boolean drawPoints = true;
    public boolean drawValues = true;
    public boolean smooth;
    public Mode mode = Mode.LINEAR;
    public float dashLength, dashSpace, dashPhase;
    public ValueFormatter valueFormatter;

    public ChartLineSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * Recomputes the ranges once the entries are in place.
     */
    public void finishSetup() {
        calcMinMax();
    }

    public void setAxisSide(YAxis.AxisSide axisSide) {
        this.axisSide = axisSide;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setCircleSize(float circleSize) {
        this.circleRadius = circleSize;
    }

    public void setCircleHoleRadius(float circleHoleRadius) {
        this.circleHoleRadius = circleHoleRadius;
    }

    public void setDrawCircleHole(boolean drawCircleHole) {
        this.drawCircleHole = drawCircleHole;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void setDrawFilled() {
        this.drawFilled = true;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public void setDrawPoints(boolean drawPoints) {
        this.drawPoints = drawPoints;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setMode(LineMode mode) {
        this.mode = Mode.valueOf(mode.name());
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public void setDashedLine(float length, float space, float phase) {
        this.dashLength = length;
        this.dashSpace = space;
        this.dashPhase = phase;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public void setValueTypeface(Typeface valueTypeface) {
        this.valueTypeface = valueTypeface;
    }
}
