/*
 * Turns a track's slope segments into line-chart data in which each run of equally coloured pieces
 * becomes its own filled data set, coloured by gradient. slopeColor maps a slope to a colour,
 * createDataSet styles a list of entries, and addInterpolatedEntries fills long segments with
 * evenly spaced points. buildChart walks the track's cached segments and their polyline points,
 * then adds a marker set and a position marker, and reuses previous chart data when only the
 * position changed. buildChartFromSegments builds the same kind of chart from segment endpoints
 * alone, without track points.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SlopeChartBuilder {

    /**
     * The slope comes in as a fraction and is turned into percent; below 1% in absolute value
     * after truncation, as with -0.5%, the result is green.
     */
    public static int slopeColor(double slope) {
        slope = slope * 100.0;
        if ((int) Math.abs(slope) == 0) return Color.GREEN;
        int alpha = 255;
        int colorRed;
        int colorGreen;
        int colorBlue;
        // When this config flag is set, slopes at or beyond the gradient ratio get fixed colours:
        // black uphill and purple (128,0,128) downhill.
        if (Aplicacion.instance.config.quitOnBack && slope >= Aplicacion.instance.config.gradientRatio) {
            colorRed = 0;
            colorGreen = 0;
            colorBlue = 0;
        } else if (Aplicacion.instance.config.quitOnBack && slope <= -Aplicacion.instance.config.gradientRatio) {
            colorRed = 128;
            colorGreen = 0;
            colorBlue = 128;
        } else {
            // Otherwise the slope is mapped to one of 8 levels: 7 for gentle, 0 for slopes at or
            // above the ratio. Example with ratio 10 and slope 5%: ratio (10-5)*7/10 = 3.5, level
            // 4, green 255*4/7 = 145, giving argb(255,255,145,0). Uphill uses full red, downhill
            // full blue, and less green means steeper.
            int levels = 8;
            int level;  // 7 para pendiente suave, 0 para la máxima
            double maxValue = Aplicacion.instance.config.gradientRatio;
            double realSlope = Math.min(maxValue, Math.abs(slope));
            double ratio = (maxValue - realSlope) * (levels - 1) / Aplicacion.instance.config.gradientRatio;
            level = Math.max(0, Math.min(levels - 1, (int) (Math.abs(ratio) + 0.5)));
            int maxOnCol = 255;
            int partialCol = maxOnCol * level / (levels - 1);
            if (slope > 0) {
                colorRed = maxOnCol;
                colorBlue = 0;
            } else {
                colorRed = 0;
                colorBlue = maxOnCol;
            }
            colorGreen = partialCol;
        }
        // Alpha is always 255, so the returned colour is never 0, which the chart builders rely on
        // to detect the first piece.
        return Color.argb(alpha, colorRed, colorGreen, colorBlue);
    }


    /**
     * Adds floor(distance/15) points strictly between the segment's start and end, with altitude
     * interpolated linearly; the endpoints themselves are not added. Example: 40 m from 100 to 130
     * m gives n = 2, spacing 13.33 m and altitudes 110 and 120. X values are scaled by stepScale.
     */
    public static void addInterpolatedEntries(SlopeSegment seg, double dFromStartPoint, ArrayList<Entry> curDataSetList, String segName){
        double minSegmentLentgh = 15;
        int n = (int) (seg.distance / minSegmentLentgh);
        float dAltAverage = (seg.altEnd - seg.altStart) / (n+1);
        double dMiniSegInc = seg.distance / (n+1);
        for(int i=1; i<=n; i++){
            float miniSegHeigh =  dAltAverage * i + seg.altStart;
            Entry entrie = new Entry((float) ((dFromStartPoint + i * dMiniSegInc) * Aplicacion.instance.config.stepScale), miniSegHeigh, segName);
            curDataSetList.add(entrie);
        }
    }



    /**
     * The fill colour is the slope colour, while the line uses the common chart colour; values and
     * circles are hidden, and the line width comes from config.velocity.
     */
    public static ChartLineSet createDataSet(ArrayList<Entry> curDataSetList, int chartLinesColor, int colorBg){
        ChartLineSet dataSet = new ChartLineSet(curDataSetList, null);
        dataSet.setAxisSide(YAxis.AxisSide.LEFT);
        dataSet.setColor(chartLinesColor);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        dataSet.setDrawFilled();
        dataSet.setLineWidth(Aplicacion.instance.config.velocity);
        dataSet.setMode(ChartLineSet.LineMode.LINEAR);
        dataSet.setFillColor(colorBg);
        dataSet.setValueTextColor(208);
        dataSet.setSmooth(true);
        return dataSet;
    }

    /**
     * Returns null for a missing track or first point, for an empty segment list, and whenever
     * segment indices point beyond the polylines or their points.
     */
    public static ChartData buildChart(Track track, ChartData oldChartData, boolean showPosition, double dPosAcumulada, float segundos, int chartLineColor, boolean showAlls, boolean hideFlats, boolean displayMarkers) {

        if (track == null || track.getFirstPoint() == null) {
            return null;
        }

        // If the old chart is a type-512 line chart, its data sets are copied into a new chart and
        // only the position marker is removed and re-added, avoiding a full rebuild when just the
        // position moved.
        if (oldChartData instanceof LineChartData) {
            LineChartData oldChart = (LineChartData) oldChartData;
            if (oldChart.type == 512) {
                LineChartData lineChartData =  new LineChartData(track, 512, new ArrayList<>(oldChartData.getDataSets()));
                ChartMarker posMarker = lineChartData.findMarker(Aplicacion.instance.getString(R.string.position), true);
                if (posMarker != null){
                    lineChartData.removeMarker(posMarker);
                }
                if (showPosition && dPosAcumulada > 0) {
                    ChartUtils.addPositionMarker(dPosAcumulada, segundos, lineChartData);
                }
                return lineChartData;
            }
        }

        // Slope segments are computed once and cached on the track, so later calls reuse them.
        if (track.getSimplifiedPoints() == null) {
            track.setSimplifiedPoints(SlopeSegmenter.buildSegments(track));
        }

        List<SlopeSegment> segments = track.getSimplifiedPoints();

        List<PolylineShape> polylineShapes = track.getMergedSegments(false);

        if (segments.isEmpty()) {
            return null;
        }
        LineChartData lineChartData;
        lineChartData = new LineChartData(track, 512);

        EntryComparator entryComparator = new EntryComparator();
        ArrayList<Entry> curDataSetList = null;
        double dFromStartPoint = 0;
        int trkSegColor = 0;
        // Sampling step for long tracks: 2500 points give 2500/1000+1 = 3, so every third index is
        // kept, plus the first and last index of each range.
        int gapSamplingSteps = track.size() / 1000 + 1;
        for (SlopeSegment seg : segments) {
            int iSoon = 0;
            do {
                // A segment with child segments (soons) is drawn child by child; otherwise the
                // do-while runs once for the segment itself.
                SlopeSegment segName = seg.soons == null ? seg : seg.soons.get(iSoon);

                String segmentName = String.format(Locale.getDefault(), "%,.1f %s", Rounding.round(1, Aplicacion.instance.config.arrowSize, segName.avgSlope * 100.0f), Aplicacion.instance.config.kicker);
                int trkSegColorCurrent;

                double slope;
                slope = segName.avgSlope;
                // Flat segments turn white when hideFlats is set; with showAlls each child is
                // coloured by the parent's average slope instead of its own, while the label still
                // shows the child's slope.
                if (seg.skip && hideFlats) {
                    trkSegColorCurrent = Color.WHITE;
                } else {
                    if (showAlls) {
                        slope = seg.avgSlope;
                    }
                    trkSegColorCurrent = slopeColor(slope);
                }
                int startOffset;
                // A colour change closes the current entry list, sorted by x, as a data set filled
                // with the previous colour. Since trkSegColor starts at 0 and slopeColor never
                // returns 0, the first piece always opens a new list.
                if (trkSegColorCurrent != trkSegColor) {
                    // Assigno este nuevo color a todos sus segmentos
                    if (curDataSetList != null) {
                        curDataSetList.sort(entryComparator);
                        // cerramos anterior dataset
                        ChartLineSet dataSet = createDataSet(curDataSetList,chartLineColor,trkSegColor);
                        lineChartData.addDataSet(dataSet);
                    }
                    // nuevo dataset
                    curDataSetList = new ArrayList<>();
                    // A new list restarts the running distance from the piece's stored start
                    // distance; a continued list skips the piece's first point, which repeats the
                    // previous piece's last point.
                    dFromStartPoint = segName.dFromStartPoint;
                    trkSegColor = trkSegColorCurrent;
                    startOffset = 0;
                } else {
                    // mismo color: se omite el primer punto del segmento
                    startOffset = 1;
                }
                // fill elementos del segmento
                for (int iSubSeg = segName.iSegStart; iSubSeg <= segName.iSegEnd; iSubSeg++) {
                    if (iSubSeg >= polylineShapes.size()) return null;
                    PolylineShape psegment = polylineShapes.get(iSubSeg);
                    // unlockRead runs in finally, so it is also reached when the index check below
                    // returns null.
                    try {
                        List<TrackPoint> trackPoints = psegment.getPoints();
                        int iFinal = trackPoints.size() - 1;
                        int iStart = iSubSeg == segName.iSegStart ? segName.iStart + startOffset : 0;
                        iFinal = iSubSeg == segName.iSegEnd ? segName.iEnd : iFinal;
                        if (iFinal > trackPoints.size() - 1)
                            return null;
                        for (int i = iStart; i <= iFinal; i++) {
                            TrackPoint point = trackPoints.get(i);
                            if ((i % gapSamplingSteps == 0) || i == iStart || i == iFinal) {
                                Entry intermediateEntry = new Entry((float) (dFromStartPoint * Aplicacion.instance.config.stepScale), point.altitude, segmentName);
                                curDataSetList.add(intermediateEntry);

                            }
                            // Distance is added for every point, not only the sampled ones, so x
                            // positions stay correct when points are skipped.
                            dFromStartPoint += point.distance;
                        }
                    } finally {
                        psegment.unlockRead();
                    }
                }
                iSoon++;
            } while (seg.soons != null && iSoon < seg.soons.size());
        }
        // close last segment
        curDataSetList.sort(entryComparator);
        ChartLineSet lastDataSet = createDataSet(curDataSetList,chartLineColor,trkSegColor);
        lineChartData.addDataSet(lastDataSet);

        if (!track.getMarkers().isEmpty() && track.getFirstPoint() != null) {
            // The highlight is -1 (white) when the configured colour is dark and black otherwise.
            int selectedColor = StringUtil.isDarkColor(Aplicacion.instance.config.activeIndex) ? -1 : Color.BLACK;
            float stepScale = (float) Aplicacion.instance.config.stepScale;
            float endScale = (float) Aplicacion.instance.config.endScale;
            ArrayList<Entry> markersPoints = new ArrayList<>();
            List<MapOverlayItem> markers = track.getMarkers();
            // Marker positions come from smoothing against the track; x is scaled by stepScale, y
            // by endScale, and points at (0,0) are dropped.
            TrackSpeedCalculator.ChartData points = Smoother.smooth(track, markers, 0);
            for (int i = 0; i < points.xValues.length; i++) {
                float x = points.xValues[i] * stepScale;
                float y = points.yValues[i] * endScale;
                if (x != 0 || y != 0) {
                    MapOverlayItem markerItem = markers.get(i);
                    // The label is the marker title, or its alias when the title is empty and an
                    // alias exists.
                    String alias = markerItem.getTitle().isEmpty() && markerItem.alias != null ? markerItem.alias : markerItem.getTitle();
                    markersPoints.add(new Entry(x, y, alias));
                }
            }
            markersPoints.sort(new EntryComparator());
            // The marker set has a transparent line and draws each entry's label text as its
            // value, so only the yellow circles and the names show; visibility follows
            // displayMarkers.
            ChartLineSet markersSet = new ChartLineSet(markersPoints, "  ");
            markersSet.setAxisSide(YAxis.AxisSide.LEFT);
            markersSet.setColor(Color.TRANSPARENT);
            markersSet.setDrawValues(true);
            markersSet.setDrawFilled();
            markersSet.setCircleColor(Color.YELLOW);
            markersSet.setCircleSize(1.6f * Aplicacion.instance.config.velocity);
            markersSet.setDrawCircleHole(false);
            markersSet.setDrawCircles(Aplicacion.instance.config.hasMenu);
            markersSet.setValueTextSize(5.0f * Aplicacion.instance.config.velocity);
            markersSet.setValueTypeface(Typeface.DEFAULT_BOLD);
            markersSet.setHighlightColor(selectedColor);
            markersSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(Entry entry) {
                    return entry.getData().toString();
                }
            });
            markersSet.setVisible(displayMarkers);
            lineChartData.addDataSet(markersSet);
        }

        if (showPosition && dPosAcumulada > 0) {
            ChartUtils.addPositionMarker(dPosAcumulada, segundos, lineChartData);
        }
        return lineChartData;
    }


    /**
     * Builds the chart from segment endpoints alone: each piece adds a point at its start
     * altitude, plus interpolated points when it is longer than 15 m.
     */
    public static ChartData buildChartFromSegments(List<SlopeSegment> segments, int chartLineColor) {
        int trkSegColor = 0;
        if (segments.isEmpty()) {
            return null;
        }
        LineChartData lineChartData = new LineChartData(null, 512);
        ArrayList<Entry> curDataSetList = null;
        float prevX = 0;
        float prevAlt = 0;
        double dFromStartPoint = 0;
        for(SlopeSegment origiSeg: segments) {
            int iSoon = 0;
            do {
                SlopeSegment seg = origiSeg.soons == null ? origiSeg : origiSeg.soons.get(iSoon);
                String segmentName = String.format(Locale.getDefault(), "%,.1f %s", Rounding.round(1, Aplicacion.instance.config.arrowSize, seg.avgSlope * 100.0f), Aplicacion.instance.config.kicker);
                int trkSegColorCurrent;
                trkSegColorCurrent = origiSeg.skip? Color.WHITE : slopeColor(seg.avgSlope);
                // On a colour change the finished list first gets a closing point at the previous
                // piece's end, so neighbouring bands meet without a gap; that point carries the
                // new piece's label.
                if (trkSegColorCurrent!=trkSegColor) {
                    // Assigno este nuevo color a todos sus segmentos
                    if (curDataSetList != null) {
                        Entry entrie = new Entry(prevX, prevAlt, segmentName);
                        curDataSetList.add(entrie);
                        ChartLineSet dataSet = createDataSet(curDataSetList,chartLineColor,trkSegColor);
                        lineChartData.addDataSet(dataSet);
                    }
                    // nuevo dataset
                    curDataSetList = new ArrayList<>();
                    trkSegColor = trkSegColorCurrent;
                }
                // fill elementos del segmento
                Entry entrie = new Entry((float) (dFromStartPoint * Aplicacion.instance.config.stepScale), seg.altStart, segmentName);
                curDataSetList.add(entrie);
                if (seg.distance > 15) {
                    addInterpolatedEntries(seg, dFromStartPoint, curDataSetList,segmentName);
                }
                // prevX and prevAlt hold the end of the piece just added, used for the closing
                // points. Example: pieces of 40 m and 10 m with the same colour give points at 0,
                // two interpolated, 40, and a final closing point at 50.
                prevX = (float) ((dFromStartPoint + seg.distance) * Aplicacion.instance.config.stepScale);
                dFromStartPoint += seg.distance;
                prevAlt = seg.altEnd;
                iSoon++;
            } while (origiSeg.soons != null && iSoon < origiSeg.soons.size());
        }
        // Final closing point with an empty label; curDataSetList is non-null here because the
        // empty case has already returned.
        Entry entrie = new Entry(prevX, prevAlt, "");
        curDataSetList.add(entrie);
        ChartLineSet dataSet = createDataSet(curDataSetList,chartLineColor,trkSegColor);
        lineChartData.addDataSet(dataSet);
        return lineChartData;
    }

}
