// Stand-in for MPAndroidChart (com.github.mikephil.charting): a line chart view. It draws the
// app's data sets (unnamed.ChartLineSet) against a shared x axis and a left and a right y axis,
// with grid, labels, legend and description; it pans (drag) and zooms (pinch) along x, and a tap
// selects the nearest value and shows the marker view there.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;
import java.util.Locale;

import unnamed.ChartData;
import unnamed.ChartLineSet;
import unnamed.ChartMarker;
import unnamed.ChartTouchListener;
import unnamed.Highlight;
import unnamed.LineData;

public class LineChart extends Chart {
    public final XAxis xAxis = new XAxis();
    public final YAxis axisLeft = new YAxis();
    public final YAxis axisRight = new YAxis();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Entry highlighted;
    public Highlight highlight;
    public ChartTouchListener.ChartTouchMode lastGesture = ChartTouchListener.ChartTouchMode.NONE;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;
    // Drawing frame of the last draw: content rectangle and data ranges.
    private float left, top, right, bottom;
    private float xMin, xMax, lMin, lMax, rMin, rMax;

    public LineChart(Context context) {
        super(context);
        init(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        textPaint.setTextSize(10f * getResources().getDisplayMetrics().density);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartTouchListener.ChartTouchMode.SINGLE_TAP;
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                selectAt(e.getX());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                lastGesture = ChartTouchListener.ChartTouchMode.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartTouchListener.ChartTouchMode.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!dragEnabled) return false;
                lastGesture = ChartTouchListener.ChartTouchMode.DRAG;
                Matrix m = new Matrix(viewPortHandler.getMatrix());
                m.postTranslate(-dx, 0);
                viewPortHandler.refresh(m, LineChart.this, true);
                if (gestureListener != null) gestureListener.onChartTranslate(e2, -dx, -dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, vx, vy);
                return false;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!pinchZoom) return false;
                lastGesture = ChartTouchListener.ChartTouchMode.X_ZOOM;
                float factor = detector.getScaleFactor();
                float scale = viewPortHandler.getScaleX();
                float trans = viewPortHandler.getTransX();
                float focus = detector.getFocusX() - left;
                float newScale = Math.max(1f, scale * factor);
                Matrix m = viewPortHandler.zoomMatrix(newScale, 1f);
                m.postTranslate(focus - (focus - trans) * newScale / scale - trans, 0);
                viewPortHandler.refresh(m, LineChart.this, true);
                if (gestureListener != null) gestureListener.onChartScale(null, factor, 1f);
                return true;
            }
        });
    }

    public LineData getLineData() {
        return data instanceof LineData ? (LineData) data : null;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Scrolls so that x is at the left edge. */
    public void moveViewToX(float x) {
        if (xMax <= xMin) computeRanges();
        float width = Math.max(1f, right - left);
        float scale = viewPortHandler.getScaleX();
        Matrix m = new Matrix(viewPortHandler.getMatrix());
        float[] v = new float[9];
        m.getValues(v);
        v[Matrix.MTRANS_X] = -((x - xMin) / Math.max(1e-6f, xMax - xMin)) * width * scale;
        m.setValues(v);
        viewPortHandler.refresh(m, this, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && gestureListener != null) {
            gestureListener.onChartGestureStart(event, lastGesture);
        }
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    private void computeRanges() {
        float density = getResources().getDisplayMetrics().density;
        left = getPaddingLeft() + (axisLeft.enabled ? 36f * density : 4f * density);
        right = getWidth() - getPaddingRight() - (axisRight.enabled && hasSide(unnamed.YAxis.AxisSide.RIGHT) ? 36f * density : 4f * density);
        top = getPaddingTop() + (legend.enabled ? 16f * density : 4f * density);
        bottom = getHeight() - getPaddingBottom() - (xAxis.enabled ? 14f * density : 4f * density);
        viewPortHandler.contentWidth = Math.max(1f, right - left);
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        lMin = rMin = Float.MAX_VALUE;
        lMax = rMax = -Float.MAX_VALUE;
        if (data == null) return;
        for (ChartMarker set : data.getDataSets()) {
            if (!set.isVisible() || set.entries.isEmpty()) continue;
            set.calcMinMax();
            xMin = Math.min(xMin, set.xMin);
            xMax = Math.max(xMax, set.xMax);
            if (isRight(set)) {
                rMin = Math.min(rMin, set.yMin);
                rMax = Math.max(rMax, set.yMax);
            } else {
                lMin = Math.min(lMin, set.yMin);
                lMax = Math.max(lMax, set.yMax);
            }
        }
        if (xMax <= xMin) xMax = xMin + 1f;
        float[] l = pad(lMin, lMax, axisLeft);
        lMin = l[0];
        lMax = l[1];
        float[] r = pad(rMin, rMax, axisRight);
        rMin = r[0];
        rMax = r[1];
    }

    private static float[] pad(float min, float max, YAxis axis) {
        if (min == Float.MAX_VALUE) return new float[]{0f, 1f};
        float range = Math.max(1e-3f, max - min);
        return new float[]{min - range * axis.spaceBottom / 100f, max + range * axis.spaceTop / 100f};
    }

    private boolean hasSide(unnamed.YAxis.AxisSide side) {
        if (data == null) return false;
        for (ChartMarker set : data.getDataSets()) {
            if (set.isVisible() && (side == unnamed.YAxis.AxisSide.RIGHT) == isRight(set)) return true;
        }
        return false;
    }

    private static boolean isRight(ChartMarker set) {
        return set instanceof ChartLineSet && ((ChartLineSet) set).axisSide == unnamed.YAxis.AxisSide.RIGHT;
    }

    private float px(float x) {
        float base = (x - xMin) / (xMax - xMin) * (right - left);
        return left + base * viewPortHandler.getScaleX() + viewPortHandler.getTransX();
    }

    private float py(float y, boolean rightAxis) {
        float min = rightAxis ? rMin : lMin, max = rightAxis ? rMax : lMax;
        return bottom - (y - min) / (max - min) * (bottom - top);
    }

    private void selectAt(float touchX) {
        highlighted = null;
        highlight = null;
        if (data != null) {
            float best = 40f * getResources().getDisplayMetrics().density;
            List<ChartMarker> sets = data.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                ChartMarker set = sets.get(s);
                if (!set.isVisible()) continue;
                for (int i = 0; i < set.entries.size(); i++) {
                    Entry e = set.entries.get(i);
                    float d = Math.abs(px(e.x) - touchX);
                    if (d < best) {
                        best = d;
                        highlighted = e;
                        highlight = new Highlight(e.x, e.y, s, i);
                    }
                }
            }
        }
        if (selectionListener != null) {
            if (highlighted != null) selectionListener.onValueSelected(highlighted, highlight);
            else selectionListener.onNothingSelected();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeRanges();
        float density = getResources().getDisplayMetrics().density;
        if (data == null || data.getDataSetCount() == 0) {
            textPaint.setColor(description.textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        drawGrid(canvas, density);
        canvas.save();
        canvas.clipRect(left, top - 2 * density, right, bottom + 2 * density);
        int visibleEntries = 0;
        for (ChartMarker set : data.getDataSets()) if (set.isVisible()) visibleEntries += set.entries.size();
        for (ChartMarker set : data.getDataSets()) {
            if (!set.isVisible() || set.entries.isEmpty()) continue;
            drawSet(canvas, set, density, visibleEntries < maxVisibleValueCount);
        }
        if (highlighted != null && highlight != null && highlight.dataSetIndex < data.getDataSetCount()) {
            ChartMarker set = data.getDataSets().get(highlight.dataSetIndex);
            float hx = px(highlighted.x), hy = py(highlighted.y, isRight(set));
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setStrokeWidth(density);
            paint.setColor(set instanceof ChartLineSet ? ((ChartLineSet) set).highlightColor : 0xFFFFBB73);
            canvas.drawLine(hx, top, hx, bottom, paint);
            canvas.restore();
            if (marker != null) {
                marker.refreshContent(highlighted, highlight);
                canvas.save();
                float mx = Math.min(Math.max(0, hx - marker.getWidth() / 2f), getWidth() - marker.getWidth());
                float my = Math.max(0, hy - marker.getHeight());
                canvas.translate(mx, my);
                marker.draw(canvas);
                canvas.restore();
            }
        } else {
            canvas.restore();
        }
        drawLegendAndDescription(canvas, density);
    }

    private void drawGrid(Canvas canvas, float density) {
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 0.7f);
        textPaint.setTextSize(10f * density);
        for (int i = 0; i <= 4; i++) {
            float y = top + (bottom - top) * i / 4f;
            if (axisLeft.gridColor != 0) {
                paint.setColor(axisLeft.gridColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            if (axisLeft.enabled) {
                textPaint.setColor(axisLeft.textColor);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(lMax - (lMax - lMin) * i / 4f), left - 3 * density, y + 4 * density, textPaint);
            }
            if (axisRight.enabled && hasSide(unnamed.YAxis.AxisSide.RIGHT)) {
                textPaint.setColor(axisRight.textColor);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label(rMax - (rMax - rMin) * i / 4f), right + 3 * density, y + 4 * density, textPaint);
            }
        }
        if (xAxis.enabled) {
            float scale = viewPortHandler.getScaleX(), trans = viewPortHandler.getTransX();
            float visibleMin = xMin + (-trans) / ((right - left) * scale) * (xMax - xMin);
            float visibleMax = visibleMin + (xMax - xMin) / scale;
            textPaint.setColor(xAxis.textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i <= 4; i++) {
                float x = left + (right - left) * i / 4f;
                if (xAxis.gridColor != 0) {
                    paint.setColor(xAxis.gridColor);
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                canvas.drawText(label(visibleMin + (visibleMax - visibleMin) * i / 4f), x, bottom + 11 * density, textPaint);
            }
            paint.setColor(xAxis.axisLineColor);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private static String label(float v) {
        return Math.abs(v) >= 100 ? String.format(Locale.getDefault(), "%.0f", v) : String.format(Locale.getDefault(), "%.1f", v);
    }

    private void drawSet(Canvas canvas, ChartMarker set, float density, boolean valuesAllowed) {
        ChartLineSet style = set instanceof ChartLineSet ? (ChartLineSet) set : null;
        boolean rightAxis = isRight(set);
        Path path = new Path();
        List<Entry> entries = set.entries;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (i == 0) path.moveTo(px(e.x), py(e.y, rightAxis));
            else path.lineTo(px(e.x), py(e.y, rightAxis));
        }
        if (style != null && style.drawFilled && entries.size() > 1) {
            Path fill = new Path(path);
            fill.lineTo(px(entries.get(entries.size() - 1).x), bottom);
            fill.lineTo(px(entries.get(0).x), bottom);
            fill.close();
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.fillColor);
            paint.setAlpha(Math.min(paint.getAlpha(), 110));
            canvas.drawPath(fill, paint);
        }
        if (set.isGraphEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(style != null ? style.color : 0xFF8CEAFF);
            paint.setStrokeWidth(style != null ? style.lineWidth * density : density);
            paint.setPathEffect(style != null && style.dashLength > 0
                    ? new DashPathEffect(new float[]{style.dashLength, Math.max(style.dashSpace, 1f)}, style.dashPhase) : null);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
        }
        if (style != null && style.drawCircles) {
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                paint.setColor(style.circleColor);
                canvas.drawCircle(px(e.x), py(e.y, rightAxis), style.circleRadius, paint);
            }
        }
        if (style != null && style.drawValues && valuesAllowed && set.isLabelsVisible()) {
            textPaint.setColor(style.valueTextColor);
            textPaint.setTextSize(style.valueTextSize);
            textPaint.setTypeface(style.valueTypeface);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : entries) {
                String text = style.valueFormatter != null ? style.valueFormatter.getFormattedValue(e) : label(e.y);
                if (text != null) canvas.drawText(text, px(e.x), py(e.y, rightAxis) - style.circleRadius - 2 * density, textPaint);
            }
            textPaint.setTypeface(null);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawLegendAndDescription(Canvas canvas, float density) {
        textPaint.setTextSize(10f * density);
        if (legend.enabled) {
            float x = left;
            for (ChartMarker set : data.getDataSets()) {
                if (!set.isVisible() || set.label == null || set.label.trim().isEmpty()) continue;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set instanceof ChartLineSet ? ((ChartLineSet) set).color : 0xFF8CEAFF);
                canvas.drawRect(x, top - 11 * density, x + 8 * density, top - 3 * density, paint);
                textPaint.setColor(legend.textColor);
                canvas.drawText(set.label, x + 11 * density, top - 3 * density, textPaint);
                x += 20 * density + textPaint.measureText(set.label);
            }
        }
        if (description.enabled && !description.text.isEmpty()) {
            textPaint.setColor(description.textColor);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.text, right, bottom - 4 * density, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
