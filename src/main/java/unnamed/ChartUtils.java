/*
 * Builds and styles MPAndroidChart line charts for a track. buildChartData turns bits of a type
 * mask into datasets (altitude with waypoint labels, speed, slope, sensor series), all styled by
 * createLineDataSet, and reuses an earlier result when the track and type key match.
 * addPositionMarker adds a vertical dataset under the position label, which zoomToRange,
 * zoomToPositionWindow and zoomToSegment later look up to rescale the viewport. applyChartStyle
 * colours the axes, attaches the data and wires the listeners, so the zoom helpers only act once
 * data is set on the chart. Distances become chart x values by multiplying by config.stepScale,
 * the same factor in every method.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MyMarkerView;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartUtils {

    /**
     * Gives empty bodies for the gesture callbacks so a subclass overrides only the ones it needs;
     * any listener method not written here is left for the subclass to supply.
     */
    public abstract static class ChartGestureAdapter implements ChartGestureListener {
        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartTouchMode lastPerformedGesture) {
        }

        @Override
        public void onChartLongPressed(MotionEvent me) {
        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {
        }

        /**
         * True only for DRAG, X_ZOOM, Y_ZOOM and PINCH_ZOOM, so a caller can tell a gesture that
         * moved or scaled the viewport from taps, flings or no gesture.
         */
        public boolean isInteractiveGesture(ChartTouchListener.ChartTouchMode gesture) {
            return gesture == ChartTouchListener.ChartTouchMode.DRAG
                    || gesture == ChartTouchListener.ChartTouchMode.X_ZOOM
                    || gesture == ChartTouchListener.ChartTouchMode.Y_ZOOM
                    || gesture == ChartTouchListener.ChartTouchMode.PINCH_ZOOM;
        }
    }

    /**
     * Hands the handler its own current matrix back with the redraw flag set, so the handler's
     * checks run again and the chart is redrawn without changing the zoom.
     */
    public static void refreshMatrix(LineChart chart) {
        ViewPortHandler viewPortHandler = chart.getViewPortHandler();
        Matrix defaultMatrix = viewPortHandler.getMatrix();
        viewPortHandler.refresh(defaultMatrix, chart, true);
    }

    public static void applyChartStyle(ChartData lineData, LineChart chart, int backgroundColor, boolean hideVerticalText,
                                ChartValueSelectedListener listener, ChartGestureAdapter gestureListener,
                                float textSize) {
        // Picks white or black text by the background, so labels contrast with it.
        int textColor = StringUtil.isDarkColor(backgroundColor) ? Color.WHITE : Color.BLACK;
        chart.setNoDataText(Aplicacion.instance.getString(R.string.chart_nodata));
        chart.setMaxVisibleValueCount(Integer.MAX_VALUE);
        chart.getDescription().setTextColor(textColor);
        // More than two datasets hide the legend; nothing here turns it back on.
        if(lineData != null && lineData.getDataSetCount() > 2)
            chart.getLegend().setEnabled(false);
        chart.getLegend().setTextColor(textColor);
        chart.getXAxis().setAxisLineColor(textColor);
        // A grid colour of 0 is fully transparent ARGB, so hideVerticalText hides the grid lines
        // while the axis line and labels stay.
        chart.getXAxis().setGridColor(hideVerticalText ? 0 : textColor);
        chart.getXAxis().setTextColor(textColor);
        chart.getAxisRight().setAxisLineColor(textColor);
        chart.getAxisRight().setGridColor(hideVerticalText ? 0 : textColor);
        chart.getAxisRight().setTextColor(textColor);
        // textSize is passed as the axis top and bottom space, which MPAndroidChart reads as a
        // percentage of the axis range.
        chart.getAxisLeft().setSpaceTop(textSize);
        chart.getAxisLeft().setSpaceBottom(textSize);
        chart.getAxisLeft().setAxisLineColor(textColor);
        chart.getAxisLeft().setGridColor(hideVerticalText ? 0 : textColor);
        chart.getAxisLeft().setTextColor(textColor);
        chart.setData(lineData);
        // The marker view is built only on the first call; later calls keep the one already
        // attached.
        if(!(chart.getMarker() instanceof MyMarkerView)) {
            MarkerView mv = new MyMarkerView(chart.getContext(), R.layout.custom_marker_view);
            mv.setChartView(chart);
            chart.setMarker(mv);
        }
        chart.setOnChartGestureListener(gestureListener);
        chart.setOnChartValueSelectedListener(listener);
    }

    /**
     * start and finalDistance are in metres and are scaled by stepScale into chart x. Example with
     * stepScale 0.001, x range 0..10, start 2000 and finalDistance 4000: from is 2, to is 4, and
     * the zoom factor is (10-0)/(4-2) = 5.
     */
    public static void zoomToRange(LineChart chart, double start, double finalDistance) {
        float min, max;
        LineData lineData = chart.getLineData();
        if (lineData == null)
            return;
        // Zooming depends on the position dataset that addPositionMarker adds; without it the
        // method returns and leaves the view alone.
        XYMarker mk = lineData.getDataSetByLabel(Aplicacion.instance.getString(R.string.position), true);
        if (mk == null)
            return;
        // Bounds are recomputed first, so the x position read next matches the marker's current
        // entries.
        mk.calcMinMax();
        float xP = mk.getXPosition();
        if (xP <= 0)
            return;
        min = lineData.getXMin();
        max = lineData.getXMax();
        // Only a position strictly inside a non-empty x range is used; a zero or negative position
        // returned earlier.
        if (max <= min || xP < min || xP > max)
            return;
        // Divides the largest x back into metres, so finalDistance is capped at the end of the
        // data.
        double endM = max / Aplicacion.instance.config.stepScale;
        float from = (float) (Math.max(0, start) * Aplicacion.instance.config.stepScale);
        float to = (float) (Math.min(endM, finalDistance) * Aplicacion.instance.config.stepScale);
        ViewPortHandler viewPortHandler = chart.getViewPortHandler();
        // The x factor is the full span over the wanted span; y stays at 1, so only the horizontal
        // axis zooms.
        Matrix newMatrix = viewPortHandler.zoomMatrix((max - min) / (to - from), 1);
        chart.moveViewToX(from);
        viewPortHandler.refresh(newMatrix, chart, true);
    }

    /**
     * Returns true only when it zoomed. The window runs from 200 before to 2000 after the position
     * in the unscaled units, and is applied only when the data is longer than 2000 of those units.
     */
    public static boolean zoomToPositionWindow(LineChart chart) {
        float min, max;
        float xP;
        float range = 2000f;
        LineData lineData = chart.getLineData();
        if (lineData == null)
            return false;
        XYMarker mk = lineData.getDataSetByLabel(Aplicacion.instance.getString(R.string.position), true);
        if (mk == null)
            return false;
        mk.calcMinMax();
        xP = mk.getXPosition();
        if (xP <= 0)
            return false;
        min = lineData.getXMin();
        max = lineData.getXMax();
        if (max <= min || xP < min || xP > max)
            return false;
        double endM = max / Aplicacion.instance.config.stepScale;
        double posM = xP / Aplicacion.instance.config.stepScale;
        // Example with stepScale 0.001, x range 0..10 and position 5: the span is 10000, more than
        // 2000, so from is 4.8, to is 7.0 and the zoom factor is 10/2.2, about 4.55.
        if (endM - min / Aplicacion.instance.config.stepScale > range) {
            float from = (float) (Math.max(0, posM - 200) * Aplicacion.instance.config.stepScale);
            float to = (float) (Math.min(endM, posM + range) * Aplicacion.instance.config.stepScale);
            ViewPortHandler viewPortHandler = chart.getViewPortHandler();
            Matrix newMatrix = viewPortHandler.zoomMatrix((max - min) / (to - from), 1);

            chart.moveViewToX(from);
            viewPortHandler.refresh(newMatrix, chart, true);
            return true;
        }
        return false;
    }

    /**
     * Zooms to the segment only while the tracker's current route distance lies between its start
     * and end, both inclusive; skipped or null segments return false.
     */
    public static boolean zoomToSegment(LineChart chart, SlopeSegment slopeSegment) {
        double startDistance, finalDistance, currentDistance;
        if (slopeSegment == null || slopeSegment.skip)
            return false;
        startDistance = slopeSegment.dFromStartPoint;
        finalDistance = startDistance + slopeSegment.distance;
        currentDistance = RouteTracker.getInstance().getRouteDistance();
        if (finalDistance < currentDistance || currentDistance < startDistance)
            return false; // current position is not in the slope
        // true is returned even if zoomToRange finds no position dataset and does nothing;
        // invalidate forces the redraw.
        zoomToRange(chart, startDistance, finalDistance);
        chart.invalidate();
        return true;
    }

    /**
     * Adds three points at one x, at the data's current minimum Y, at y, and at its maximum Y, so
     * a vertical line crosses the existing series. The min and max are read before the set is
     * added, so they come from the datasets already present.
     */
    public static void addPositionMarker(double metersFromTrackStart, float y, ChartData cData) {
        ArrayList<Entry> markerValues = new ArrayList<>();
        // The label must equal the position string that the zoom helpers and buildChartData search
        // for.
        ChartLineSet markerDataSet = new ChartLineSet(markerValues, Aplicacion.instance.getString(R.string.position));
        markerValues.add(new Entry((float) (metersFromTrackStart * Aplicacion.instance.config.stepScale), cData.getMinY()));
        markerValues.add(new Entry((float) (metersFromTrackStart * Aplicacion.instance.config.stepScale), y));
        markerValues.add(new Entry((float) (metersFromTrackStart * Aplicacion.instance.config.stepScale), cData.getMaxY()));

        markerDataSet.setAxisSide(YAxis.AxisSide.LEFT);
        markerDataSet.setCircleColor(Color.WHITE);
        markerDataSet.setColor(Color.RED);
        markerDataSet.setLineWidth(1.5f * Aplicacion.instance.config.velocity);
        markerDataSet.setCircleRadius(3f * Aplicacion.instance.config.velocity);
        markerDataSet.setDrawCircles(false);
        // Dash length is three times config.velocity and the gap is one times it, starting at
        // phase 0.
        markerDataSet.setDashedLine(3f * Aplicacion.instance.config.velocity, Aplicacion.instance.config.velocity, 0f);
        markerDataSet.setCircleHoleRadius(2.0f * Aplicacion.instance.config.velocity);
        cData.addDataSet(markerDataSet);
    }

    /**
     * typeId 0 to 5 picks the label and is passed on to the stats function; other values give an
     * empty label. numwp of zero or more must be a valid segment index, since segments.get throws
     * otherwise, and a negative value uses every segment.
     */
    public static void addSensorGraph(Track t, int numwp, int typeId, int unit, ChartData data, int factor) {
        String  label;
        YAxis.AxisSide  side;

        float step = unit == 0 ? (float) Aplicacion.instance.config.stepScale : 1.6666667e-05F; // minutes
        switch (typeId) {
            case 0:
                label = Aplicacion.instance.getString(R.string.graph_heart) + " ("
                        + Aplicacion.instance.getString(R.string.units_beatspm) + ")";
                break;
            case 1:
                label = Aplicacion.instance.getString(R.string.graph_cad);
                break;
            case 2:
                label = Aplicacion.instance.getString(R.string.dc_temp) + " (" + Aplicacion.instance.config.hint + ")";
                break;
            case 3:
                label = Aplicacion.instance.getString(R.string.dc_velocidad) + " (" + Aplicacion.instance.config.uri + ")";
                break;
            case 4:
                label = Aplicacion.instance.getString(R.string.graph_wat) + " (W)";
                break;
            case 5:
                label = Aplicacion.instance.getString(R.string.graph_net);
                break;
            default:
                label = "";
        }
        List<? extends RouteSection<? extends PointModel>> segments = t.getSegments();
        List<? extends RouteSection<? extends PointModel>> pointsList;
        if (numwp >= 0)
            pointsList = SensorPoints.pointsOf(segments.get(numwp));
        else
            pointsList = segments;

        // Smoother builds the entries: the first function computes stats per point list, x is
        // multiplied by step and y is left as is.
        ArrayList<Entry> lineValues = Smoother.smooth(
                pointsList,
                (pts) -> Smoother.computeSpeedStats(typeId, pts, unit, factor),
                (x) -> x * step,
                (y) -> y
        );
        // With no values, no dataset is added.
        if (lineValues.isEmpty())
            return;
        // The first dataset in the data goes on the left axis with red circles; any later one goes
        // on the right axis with green circles.
        boolean firstLine = data.getDataSetCount() == 0;
        int circleColor1 = firstLine ? Color.RED : Color.GREEN;
        int lineColor1  = Color.argb(144, 140, 234, 255);
        side    = firstLine ? YAxis.AxisSide.LEFT : YAxis.AxisSide.RIGHT;
        ChartLineSet speedLine = createLineDataSet(lineValues, label, side, circleColor1, lineColor1);
        data.addDataSet(speedLine);
    }

    /**
     * Sorts the caller's list in place with EntryComparator before building the set, so the passed
     * list is changed. finishSetup runs after every style setter.
     */
    public static ChartLineSet createLineDataSet(ArrayList<Entry> values, String label, YAxis.AxisSide side, int circleColor, int lineColor) {
        values.sort(new EntryComparator());
        ChartLineSet speedLine = new ChartLineSet(values, label);
        speedLine.setAxisSide(side);
        speedLine.setCircleColor(circleColor);
        speedLine.setMode(ChartLineSet.Mode.LINEAR);
        speedLine.setFillColor(lineColor);
        speedLine.setDrawFilled(true);
        speedLine.setCircleHoleRadius(Aplicacion.instance.config.velocity);
        speedLine.setDrawCircles(false);
        speedLine.setDrawValues(false);
        speedLine.finishSetup();
        return speedLine;
    }

    public static ChartData buildChartData(Track track, ChartData baseData, int wpRange, int typeId,
                                    int distanceUnit, boolean showPosition, double distance, float altitude,
                                    boolean showCustomWaypointMarker, int backgroundColor, int lineColor,
                                    boolean hideText) {
        
        // Returns null without a track or its first point.
        if (track == null || track.getFirstPoint() == null)
            return null;
        ChartData chartData = baseData;
        // An earlier LineChartData built for another track is dropped, so nothing from it is
        // reused.
        if (baseData instanceof LineChartData
                && ((LineChartData) baseData).trk != track)
            chartData = null;

        // Bit 0x200 hands the whole chart to SlopeChartBuilder, and the other bits are ignored.
        if ((typeId & 0x200) != 0)
            return SlopeChartBuilder.buildChart(track, chartData, showPosition, distance, altitude, lineColor, false, hideText, showCustomWaypointMarker);

        float step;
        // The reuse key is typeId negated when distanceUnit is not 0. For example, typeId 8 gives
        // 8 for unit 0 and -8 otherwise, so changing units forces a rebuild.
        if (chartData instanceof LineChartData && ((LineChartData) chartData).typeId == typeId * (distanceUnit == 0 ? 1 : -1)) {
            // Builds a new data object over a copy of the old dataset list and registers any
            // existing position set as its marker. A new marker is added only when showPosition is
            // set and distance is positive.
            chartData = new LineChartData(track, typeId * (distanceUnit == 0 ? 1 : -1), new ArrayList<>(chartData.getDataSets()));
            ChartMarker mk = chartData.getDataSetByLabel(Aplicacion.instance.getString(R.string.position), true);
            if (mk != null) {
                ((LineChartData) chartData).setPositionMarker(mk);
            }
            if (showPosition && distance > 0) {
                addPositionMarker(distance, altitude, chartData);

            }
            return chartData;
        }
        List<? extends RouteSection<? extends PointModel>> points = track.getSegments();

        int size = 0;
        // Only -1 means the whole track here; any other value must index a segment.
        if (wpRange == -1)
            size = track.size();
        else
            size = points.get(wpRange).size();
        // Grows by one for every full 1000 points. For example, 999 points gives 1 and 2500 points
        // gives 3, and the value is passed to the altitude and sensor stats.
        int factor = size / 1000 + 1;
        chartData = new LineChartData(track, typeId * (distanceUnit == 0 ? 1 : -1));
        String label;
        ArrayList<Entry> lineValues;
        ArrayList<Entry> markerValues;
        boolean firstLine;
        YAxis.AxisSide side;
        int circleColor;

        // Altitude y values are multiplied by config.endScale; step converts x as in
        // addSensorGraph.
        float yScale = (float) Aplicacion.instance.config.endScale;
        if (distanceUnit == 0)
            step = (float) Aplicacion.instance.config.stepScale;
        else
            step = 1.6666667e-05F;

        int reverseLabelColor = StringUtil.isDarkColor(backgroundColor) ? Color.WHITE : Color.BLACK;
        boolean altitudePresent = false;
        // Bit 8 selects altitude; waypoint labels are built only inside this branch.
        if ((typeId & 8) > 0 || (typeId & 0x200) > 0) {
            List<? extends RouteSection<? extends PointModel>> pointsList;
            if (wpRange < 0)
                pointsList = points;
            else
                pointsList = ListUtil.singletonList(points.get(wpRange));
            lineValues = Smoother.smooth(
                    pointsList,
                    (pts) -> Smoother.computeAltitudeStats(pts, distanceUnit, factor),
                    (x) -> x * step,
                    (y) -> y * yScale
            );
            // altitudePresent gates the cursor added at the end.
            if (!lineValues.isEmpty()) {
                altitudePresent = true;
                String label1 = Aplicacion.instance.getString(R.string.alt);
                String label2 = " (" + Aplicacion.instance.config.zLabel + ")";
                label = label1 + label2;
                // Masking with 0x90ffffff keeps the line's RGB and limits the fill alpha. An
                // opaque line colour, with alpha 0xff, gets alpha 0x90, which is 144.
                ChartLineSet altitudeLine = createLineDataSet(
                        lineValues, label, YAxis.AxisSide.LEFT, lineColor,
                        0x90ffffff & lineColor
                );
                chartData.addDataSet(altitudeLine);
            }
            // waypoint markers
            if (!track.getMarkers().isEmpty() && track.getFirstPoint() != null) {
                markerValues = new ArrayList<>();
                // xValues and yValues are indexed like track.getMarkers(), which lets index i
                // fetch the matching waypoint.
                TrackSpeedCalculator.ChartData data = Smoother.computeValues(track, track.getMarkers(), distanceUnit);
                List<? extends MapOverlayItem> markers = track.getMarkers();
                for (int i = 0; i < data.xValues.length; i++) {
                    float   x = data.xValues[i] * step;
                    float   y = data.yValues[i] * yScale;
                    // Points that scale to exactly (0, 0) are skipped.
                    if (x != 0 || y != 0) {
                        MapOverlayItem wp = markers.get(i);
                        String title = wp.getTitle();
                        // An empty title falls back to the alias when one is set.
                        if (title.isEmpty() && wp.alias != null)
                            title = wp.alias;
                        // The title is stored as the entry's data, and the formatter below prints
                        // it as the value label.
                        markerValues.add(new Entry(x, y, title));
                    }
                }
                markerValues.sort(new EntryComparator());
                // A blank label gives this set no visible legend name.
                ChartLineSet markerDataSet = new ChartLineSet(markerValues, "  ");
                markerDataSet.setAxisSide(YAxis.AxisSide.LEFT);
                markerDataSet.setCircleColor(Color.TRANSPARENT);
                markerDataSet.setDrawValues(true);
                markerDataSet.finishSetup();
                markerDataSet.setColor(Color.YELLOW);
                markerDataSet.setCircleRadius(1.6f * Aplicacion.instance.config.velocity);
                markerDataSet.setDrawPoints(false);
                // Circles follow config.hasMenu, and visibility follows showCustomWaypointMarker.
                markerDataSet.setDrawCircles(Aplicacion.instance.config.hasMenu);
                markerDataSet.setValueTextSize(5 * Aplicacion.instance.config.velocity);
                markerDataSet.setValueTypeface(Typeface.DEFAULT_BOLD);
                markerDataSet.setValueTextColor(reverseLabelColor);
                markerDataSet.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(Entry value) {
                        return value.getData().toString();
                    }
                });
                markerDataSet.setVisible(showCustomWaypointMarker);
                chartData.addDataSet(markerDataSet);
            }
        }
        // Bit 0x10 selects speed; a negative wpRange uses every segment, otherwise SpeedPoints
        // narrows to one.
        if ((typeId & 0x10) > 0) {
            List<? extends RouteSection<? extends PointModel>> speedPoints;
            if (wpRange < 0)
                speedPoints = points;
            else
                speedPoints = SpeedPoints.pointsOf(points.get(wpRange));

            lineValues = Smoother.smooth(
                    speedPoints,
                    (pts) -> Smoother.computeHeartRateStats(pts, distanceUnit),
                    (x) -> x * step,
                    (y) -> (float) Aplicacion.instance.config.nestedStyle.convert(y)
            );
            if (!lineValues.isEmpty()) {
                label = Aplicacion.instance.getString(R.string.dc_velocidad);
                label += " (" + Aplicacion.instance.config.uri + ")";
                firstLine = chartData.getDataSetCount() == 0;
                // As first dataset it takes the line colour on the left axis; otherwise it is
                // green on the right axis.
                circleColor = firstLine ? lineColor : Color.GREEN;
                side = firstLine ? YAxis.AxisSide.LEFT : YAxis.AxisSide.RIGHT;

                ChartLineSet speedLine = createLineDataSet(
                        lineValues, label, side, circleColor,
                        Color.argb(144, 140, 234, 255)
                );
                chartData.addDataSet(speedLine);
            }
        }

        // slope
        if ((typeId & 0x20) > 0) {
            List<? extends RouteSection<? extends PointModel>> slopePoints;
            if (wpRange < 0)
                slopePoints = points;
            else
                slopePoints = SlopePoints.pointsOf(points.get(wpRange));

            // Slope y values are multiplied by 100 to match the "(%)" label, so 0.05 plots as 5.
            lineValues = Smoother.smooth(
                    slopePoints,
                    (pts) -> Smoother.computeSlopeStats(pts, distanceUnit),
                    (x) -> x * step,
                    (y) -> y * 100.0f
            );
            if (!lineValues.isEmpty()) {
                label = Aplicacion.instance.getString(R.string.dc_pendiente);
                label += " (%)";
                firstLine = chartData.getDataSetCount() == 0;
                circleColor = firstLine ? lineColor : Color.GREEN;
                side = firstLine ? YAxis.AxisSide.LEFT : YAxis.AxisSide.RIGHT;
                ChartLineSet slopeLine = createLineDataSet(
                        lineValues, label, side, circleColor,
                        Color.argb(144, 140, 234, 255)
                );
                chartData.addDataSet(slopeLine);
            }
        }

        // Sensor series need the track style; without it none are added.
        ElevationProfile s = track.getStyle();

        if (s != null) {
            // Bits 1, 2, 4, 0x40, 0x80 and 0x100 map to sensor types 0 to 5, and each is drawn
            // only when the style's point at that index exists and has data.
            if ((typeId & 1) > 0 && s.getPoint(0) != null && s.getPoint(0).hasData())
                addSensorGraph(track, wpRange, 0, distanceUnit, chartData, factor);
            if ((typeId & 2) > 0 && s.getPoint(1) != null && s.getPoint(1).hasData())
                addSensorGraph(track, wpRange, 1, distanceUnit, chartData, factor);
            if ((typeId & 4) > 0 && s.getPoint(2) != null && s.getPoint(2).hasData())
                addSensorGraph(track, wpRange, 2, distanceUnit, chartData, factor);
            if ((typeId & 0x40) > 0 && s.getPoint(3) != null && s.getPoint(3).hasData())
                addSensorGraph(track, wpRange, 3, distanceUnit, chartData, factor);
            if ((typeId & 0x80) > 0 && s.getPoint(4) != null && s.getPoint(4).hasData())
                addSensorGraph(track, wpRange, 4, distanceUnit, chartData, factor);
            if ((typeId & 0x100) > 0 && s.getPoint(5) != null && s.getPoint(5).hasData())
                addSensorGraph(track, wpRange, 5, distanceUnit, chartData, factor);
        }
        // cursor
        if (showPosition && altitudePresent && distance > 0) {
            addPositionMarker(distance, altitude, chartData);
        }
        return chartData;
    }


}
