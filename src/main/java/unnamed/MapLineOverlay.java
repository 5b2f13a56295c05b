/*
 * Draws a straight map line between two ends, each kept as a geographic Location plus a screen
 * pixel pair, with optional end markers and a text label. setXYMap and setFlags set the second
 * end, while setCursorPoint and setMapView set the first. setXYMap and setCursorPoint rebuild the
 * label through updateLabel from distance, bearing and an optional travel time. draw renders only
 * for draw type 2 while the drawing flag is set, offsetting pixels by the view origin, and
 * setZoomLevel divides stroke widths, text sizes and the label offset by the zoom.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.text.TextPaint;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public class MapLineOverlay implements MapContext {
    // Screen pixel for the first end
    public final int[] startScreenPoint = {0, 0};
    // Screen pixel for the second end
    public final int[] endScreenPoint = {0, 0};
    // Geo location of the first end
    public final Location startLocation;
    // Geo location of the second end
    public final Location endLocation;
    // Marker drawn at the ends of the line
    public final EndpointMarker labelSpan;
    // Padding between text label and the markers
    public final float labelPadding;

    // Line color
    public Paint linePaint;
    // Whether the markers at the first and second end are drawn
    public boolean showStart;
    public boolean showEnd;
    // Indicates if its necessary draw the text label
    public boolean showLabel;
    /**
     * When false, setXYMap ignores location updates, so the second end stays where setFlags put
     * it.
     */
    public boolean hasCoordinates;
    /**
     * Set through setDrawing; draw does nothing while it is false.
     */
    public boolean drawing;
    // Dimensions of the label
    public final Rect labelBounds;
    public boolean useBackground = true;
    public Paint labelBackPaint;
    public Paint outlinePaint;
    public TextPaint labelTextPaint;
    public String labelText;
    /**
     * Distance from the second end to the label baseline in canvas units, set by setZoomLevel to
     * the padding divided by zoom.
     */
    public float labelScale;
    /**
     * Map index and source used to project the first end, kept from the last setMapView call with
     * valid arguments.
     */
    public int mapIndex;
    public MapSource mapView;

    /**
     * Constructor
     *
     * @param color Main color used for paint the line between ends
     */
    public MapLineOverlay(int color) {
        this.startLocation = new Location("");
        this.endLocation = new Location("");
        this.labelSpan = new EndpointMarker(16.0F);
        this.labelBounds = new Rect();
        this.labelPadding = Aplicacion.instance.config.density * 60;
        this.labelText = "";
        this.initPaints(color);
    }

    /**
     * Initializes the MapLineOverlay instances using a setting color
     * for the line used to draw between ends
     */
    public final void initPaints(int color) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so every paint here draws smoothed edges.
        this.linePaint = new Paint(1);
        this.labelTextPaint = new TextPaint(1);
        this.labelBackPaint = new Paint(1);

        this.linePaint.setColor(color);
        this.linePaint.setStrokeWidth(2F * Aplicacion.instance.config.density);
        // The white outline is twice the line width and is drawn first, leaving a white border on
        // each side of the colored line.
        this.outlinePaint = new Paint(1);
        this.outlinePaint.setColor(Color.WHITE);
        this.outlinePaint.setStrokeWidth(4F * Aplicacion.instance.config.density);

        this.labelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelTextPaint.setTextAlign(Paint.Align.CENTER);
        this.labelTextPaint.setARGB(255, 0, 0, 0);
        this.labelTextPaint.setTextSize(18F * Aplicacion.instance.config.density);

        // labelBackPaint shares the text's typeface, alignment and size, so as a stroke it
        // outlines the same glyphs; updateBackground sets its color and style.
        this.labelBackPaint.setStrokeWidth(3.5F * Aplicacion.instance.config.density);
        this.labelBackPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelBackPaint.setTextAlign(Paint.Align.CENTER);
        this.labelBackPaint.setTextSize(18F * Aplicacion.instance.config.density);
    }

    @Override
    public void updateBackground() {
        // Preference dr_bg_rct, default true, chooses a translucent light-grey filled rectangle
        // behind the label; when it is false, a white stroke of the text itself serves as a halo.
        this.useBackground = PreferenceStore.of(Aplicacion.instance.config.context).getBoolean("dr_bg_rct", true);
        if (this.useBackground) {
            this.labelBackPaint.setARGB(225, 235, 235, 235);
            this.labelBackPaint.setStyle(Paint.Style.FILL);
        } else {
            this.labelBackPaint.setARGB(255, 255, 255, 255);
            this.labelBackPaint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void setMapView(MapSource mapSource, int mapIndex) {
        // A null source or negative index keeps the previous map, so the call then only
        // re-projects the first end; with no map ever set, it returns.
        if (mapSource != null && mapIndex > -1) {
            this.mapView = mapSource;
            this.mapIndex = mapIndex;
        }

        if (this.mapView == null) {
            return;
        }

        CoefficientProvider cp = this.mapView.maps[this.mapIndex].getCoefficientProvider();
        // If projection throws, the first end is copied from the second, and with both pixels
        // equal, draw skips the whole overlay until a later projection succeeds.
        try {
            cp.getTransformedInts(this.startLocation.getLatitude(), this.startLocation.getLongitude(), this.startScreenPoint);
        } catch (Exception e) {
            // Falls back to the second end when the projection fails
            this.startScreenPoint[0] = this.endScreenPoint[0];
            this.startScreenPoint[1] = this.endScreenPoint[1];
        }
    }

    @Override
    public void draw(Canvas canvas, int type, int originX, int originY, int panX, int panY, float orientation, float azimuth) {
        if (!this.drawing || type != 2) {
            return;
        }
        // Coinciding ends, including the projection fallback, draw nothing, not even the markers.
        if (this.startScreenPoint[0] == this.endScreenPoint[0] && this.startScreenPoint[1] == this.endScreenPoint[1]) {
            return;
        }

        // Screen points are absolute, and subtracting the origin gives canvas coordinates.
        float x1 = this.startScreenPoint[0] - originX;
        float y1 = this.startScreenPoint[1] - originY;
        float x2 = this.endScreenPoint[0] - originX;
        float y2 = this.endScreenPoint[1] - originY;
        if (this.showStart) {
            this.labelSpan.draw(canvas, x1, y1);
        }
        if (this.showEnd) {
            this.labelSpan.draw(canvas, x2, y2);
        }

        canvas.drawLine(x1, y1, x2, y2, this.outlinePaint);
        canvas.drawLine(x1, y1, x2, y2, this.linePaint);
        if (this.showLabel) {
            String textPlain = this.labelText;
            canvas.save();
            // The label frame sits at the second end, rotated by orientation, and the text is
            // offset along the frame's local y by labelScale on the side chosen by sideSign.
            canvas.translate(x2, y2);
            canvas.rotate(orientation);
            float sign = sideSign(x1, y1, x2, y2, orientation);
            if (this.useBackground) {
                // The rectangle is measured around the same baseline point as the text, and the
                // text is then painted over it.
                this.measureLabel(this.labelBounds, 0, sign * this.labelScale, textPlain, this.labelTextPaint);
                canvas.drawRect(this.labelBounds, this.labelBackPaint);
            } else {
                canvas.drawText(textPlain, 0, sign * this.labelScale, this.labelBackPaint);
            }
            canvas.drawText(textPlain, 0, sign * this.labelScale, this.labelTextPaint);
            canvas.restore();
        }
    }

    public int compareWithOverlay(MapContext other) {
        // The result is negative when this overlay has the lower priority, so sorting puts lower
        // priorities first.
        return this.getPriority() - other.getPriority();
    }


    /**
     * Update the label with pointer for the line segment
     */
    public final void updateLabel() {
        // Bearing runs from the first end to the second and is multiplied by config.declination.
        double lineDistance = GeoUtils.distance(this.endLocation.getLatitude(), this.endLocation.getLongitude(), this.startLocation.getLatitude(), this.startLocation.getLongitude());
        double lineBearing = GeoUtils.bearing(this.startLocation.getLatitude(), this.startLocation.getLongitude(), this.endLocation.getLatitude(), this.endLocation.getLongitude()) * (double) Aplicacion.instance.config.declination;
        Track track = TrackLogger.getInstance().getCurrentTrack();
        boolean hasSpeed = false;
        String timeText = "";
        // A travel time needs a speed: either the current segment's average moving speed in
        // background mode, or a fixed speed when that option is on and positive.
        if (Aplicacion.instance.config.backgroundMode && track.getCurrentSegment().averageMovingSpeed > 0) {
            hasSpeed = true;
        } else if (Aplicacion.instance.config.useFixedSpeed && Aplicacion.instance.config.fixedSpeed > 0) {
            hasSpeed = true;
        }
        if (this.showLabel && hasSpeed) {
            // A positive fixed speed takes precedence over the measured one. The time is distance
            // divided by speed, truncated to long for DistanceFormatter.
            if (Aplicacion.instance.config.useFixedSpeed && Aplicacion.instance.config.fixedSpeed > 0) {
                timeText = "->" + DistanceFormatter.format((long) (lineDistance / Aplicacion.instance.config.fixedSpeed));
            } else {
                timeText = "->" + DistanceFormatter.format((long) (lineDistance / track.getCurrentSegment().averageMovingSpeed));
            }
        }

        // Compute the label using the unit preferences
        String distance = Geodesy.getInstance().describe(this.startLocation, this.endLocation, lineDistance);
        // For example, distance 1234.5 with distanceScale 0.001, unit km, bearing 45 and
        // bearingUnit ° gives "1.23 km (045°)", followed by the geodesic description and the time
        // text.
        this.labelText = String.format(Aplicacion.systemLocale, "%.2f %s (%03.0f%s)%s%s", new Object[]{Double.valueOf(lineDistance * Aplicacion.instance.config.distanceScale),
                Aplicacion.instance.config.distanceUnit, Double.valueOf(lineBearing), Aplicacion.instance.config.bearingUnit, distance, timeText});
    }

    @Override
    public int compareTo(Object o) {
        return this.compareWithOverlay((MapContext) o);
    }

    /**
     * Initializes flags for the ends, label and coordinates in screen
     */
    public void setFlags(boolean startMarker, boolean endMarker, boolean coordinates, boolean label, int[] coordinateList) {
        this.showEnd = endMarker;
        this.showStart = startMarker;
        this.showLabel = label;
        this.hasCoordinates = coordinates;
        // A null list leaves the second end's pixels unchanged; otherwise only its first two
        // entries are read, as x and y.
        if (coordinateList != null) {
            this.endScreenPoint[0] = coordinateList[0];
            this.endScreenPoint[1] = coordinateList[1];
        }
    }

    /**
     * Measures the text label
     */
    public final void measureLabel(Rect bounds, float x, float y, String text, TextPaint paint) {
        // Empty text yields an empty rectangle, so draw paints no visible background.
        if (text.isEmpty()) {
            bounds.set(0, 0, 0, 0);
        } else {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float textWidth = paint.measureText(text);
            float density = Aplicacion.instance.config.density;
            // The width gets 5 dp of padding on each side of the centered text, and the height
            // spans font top to bottom plus 1 dp. For example, density 2 and text width 100 give x
            // from -60 to 60 around x.
            float halfTextX = 5F * density + textWidth / 2F;
            bounds.set((int) (x - halfTextX), (int) (fontMetrics.top + y - density), (int) (x + halfTextX), (int) (y + fontMetrics.bottom + density));
        }
    }

    /**
     * @return The endpoint label string
     */
    public String getLabelText() {
        return this.labelText;
    }

    @Override
    public int getPriority() {
        // A constant 400, which setZoomLevel compares against.
        return 400;
    }

    @Override
    public void setListener(List list, OverlayListener click) {
    }

    /**
     * Update the location for the endpoint being dragged by the user; compute
     * the screen pixels where the endpoint must be moved
     */
    public void setCursorPoint(int x, int y, Location location) {
        // The dragged pixel and location both move the first end before the label is recomputed.
        this.startScreenPoint[0] = x;
        this.startScreenPoint[1] = y;
        this.startLocation.set(location);
        this.updateLabel();
    }

    /**
     * Retrieves the sign for the line side
     *
     * @return 1 or -1 depending on the side of the line
     */
    public final float sideSign(float x1, float y1, float x2, float y2, float degrees) {
        // This is the sign of the start-minus-end vector on the rotated y axis. For example, at 0
        // degrees with the start 100 px above the end, y2 - y1 = 100 gives 1, so the label sits
        // below the end, away from the line; a zero result also gives 1.
        double rad = Math.toRadians(degrees);
        double sign = (x1 - x2) * Math.sin(rad) + (y2 - y1) * Math.cos(rad);
        return (sign >= 0) ? 1 : -1;
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    /**
     * Sets the world coordinates for the user location
     */
    @Override
    public void setXYMap(Location location, int[] screenPoint, float zoom) {
        // Only while hasCoordinates is set does the user location become the second end.
        if (this.hasCoordinates) {
            this.endScreenPoint[0] = screenPoint[0];
            this.endScreenPoint[1] = screenPoint[1];
            this.endLocation.set(location);
            this.updateLabel();
        }
    }

    /**
     * Sets the zoom level for the map
     */
    @Override
    public void setZoomLevel(float zoom, boolean animate) {
        // Sizes are divided by zoom. For example, density 2 at zoom 2 gives a 2 px line, a 4 px
        // outline, 18 px text and a labelScale of 60 from padding 120.
        float factor = Aplicacion.instance.config.density / zoom;
        this.labelSpan.setScale(zoom);
        this.linePaint.setStrokeWidth(2F * factor);
        this.outlinePaint.setStrokeWidth(4F * factor);
        this.labelTextPaint.setTextSize(18F * factor);
        this.labelBackPaint.setTextSize(18F * factor);
        this.labelBackPaint.setStrokeWidth(3.5F * factor);
        // getPriority returns 400 in this class, so expand stays 0 unless a subclass returns
        // another priority.
        float expand = Aplicacion.instance.config.expandedLabels && this.getPriority() != 400 ? this.labelPadding / 1.5F : 0F;
        this.labelScale = (this.labelPadding + expand) / zoom;
    }
}
