/*
 * Draws the GPS position cursor as a map overlay. A listener stores each fix's latitude and
 * longitude. Once setTrackPosition has supplied a track and an in-range point index, updateCursor
 * projects the fix to pixels with that level's coefficients. drawOverlay runs in two passes: pass
 * 1 draws the renderer's position circle and the accuracy disc, and pass 2 draws the heading
 * lines, view wedge and cursor bitmap. setDrawing(true) must be on for anything to appear, and
 * setCompassMode must load the frames before pass 2 can draw the bitmap.
 */
package com.obdera.oruxmaps.misviews.pintables;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.List;

import unnamed.CoefficientProvider;
import unnamed.CursorRenderer;
import unnamed.ImagePathUtil;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.LocationService;
import unnamed.MapContext;
import unnamed.MapSource;
import unnamed.PreferenceStore;

public class CursorGpsPintable extends AppCompatImageView
        implements
        MapContext {


    /**
     * Cursor animation frames. onLocationEvent steps frameIndex 0→1→2→0 on each fix, and
     * setCompassMode fills all three slots (with one shared bitmap in every mode except 1).
     */
    public final Bitmap[] frames = new Bitmap[3];
    /**
     * Cursor position in map pixels, written by updateCursor; drawOverlay subtracts the view
     * origin from it.
     */
    public final int[] screenPosition = {0, 0};
    public final double[] latLon = {0, 0};

    public int frameIndex, pointIndex, circlePosition, halfWidth, halfHeight;
    public MapSource track;
    /**
     * accuracyRadius is in pixels and metersPerPixel converts it back to meters; mapScale comes
     * from setXYMap and is passed to the renderer.
     */
    public float metersPerPixel, accuracyRadius, direction, mapScale, compassOffset;
    public boolean paintGps, positionValid, showTrack, dashboardViewer, viewerLine, drawing;
    public final Paint
            accuracyFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            trackBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            accuracyStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Path arrowPath;
    public Paint arrowFillPaint;
    public Paint arrowStrokePaint;
    public Paint headingLinePaint;

    public final CursorRenderer renderer = new CursorRenderer();
    public final float[] tmpXY = {0f, 0f};
    public boolean following = true;
    private boolean hasFix;
    /**
     * Receives fixes only between setDrawing(true) and setDrawing(false), or through the direct
     * call in setDrawing.
     */
    public final LocationListener2 gpsListener = new LocationListener2() {
        @Override
        public void onLocationEvent(LocationEvent fix) {
            latLon[0] = fix.location.getLatitude();
            latLon[1] = fix.location.getLongitude();
            hasFix = true;
            // Example: 20 m accuracy at 2 m/px gives a 10 px radius; updateCursor then rescales it
            // to the level's own meters per pixel.
            accuracyRadius = fix.location.getAccuracy() / metersPerPixel;
            // Without a track or with an out-of-range index, the fix is only stored and
            // positionValid keeps its old value.
            if (track != null && pointIndex >= 0 && pointIndex < track.levels.length) {
                updateCursor();
            }
            // The frame advances on every fix, even when the screen position was not updated.
            frameIndex = (frameIndex + 1) % 3;
        }
    };

    public CursorGpsPintable(Context context) {
        super(context);
        init();
    }

    public CursorGpsPintable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CursorGpsPintable(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The view paints nothing itself; all painting goes through drawOverlay on the caller's
        // canvas.
        setWillNotDraw(true);
        accuracyFillPaint.setARGB(40, 44, 88, 104);
        accuracyFillPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackBorderPaint.setStyle(Paint.Style.STROKE);
        accuracyStrokePaint.setARGB(80, 44, 88, 104);
        accuracyStrokePaint.setStyle(Paint.Style.STROKE);
        accuracyStrokePaint.setStrokeWidth(Aplicacion.instance.config.displayScale * 2);


        // --- View Angle initialization ---
        float scale = this.getResources().getDisplayMetrics().density;
        // Wedge with its apex at the cursor and its base 72 dp ahead (negative y), 48 dp wide; at
        // density 2 the base corners are (-48,-144) and (48,-144).
        arrowPath = new Path();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(0 - (24 * scale), 0 - (72 * scale));
        arrowPath.lineTo(0 + (24 * scale), 0 - (72 * scale));
        arrowPath.lineTo(0, 0);
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
        // Defaults to a semi-transparent yellow.
        int mViewAngleColor = prefs.getInt("view_angle", Color.argb(90, 255, 255, 0));
        arrowFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headingLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headingLinePaint.setStrokeWidth(Aplicacion.instance.config.displayScale * 4);
        headingLinePaint.setColor(Color.WHITE);
        arrowFillPaint.setColor(mViewAngleColor);
        arrowStrokePaint.setStyle(Paint.Style.STROKE);
        arrowStrokePaint.setARGB(255, 255, 140, 0);
        arrowStrokePaint.setStrokeWidth(Aplicacion.instance.config.displayScale * 2);
    }

    @Override
    public void setTrackPosition(MapSource track, int pointOnTrack) {
        // A null track keeps the previous track and point index, so the call just re-projects with
        // them.
        if (track != null) {
            this.track = track;
            pointIndex = pointOnTrack;
        }
        if (this.track == null || !drawing || pointIndex < 0 || pointIndex >= this.track.levels.length) {
            return;
        }

        CoefficientProvider cf = this.track.levels[pointIndex].getCoefficients();
        if (hasFix) {
            updateCursor();
        }
        // Projects the fix into tmpXY, which renderer.draw uses in pass 1.
        renderer.project(cf, latLon[0], latLon[1], tmpXY);
    }

    @Override
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
        showTrack = prefs.getBoolean("trackmadegood", false);
        int tmgCol = prefs
                .getInt("tmg_col", Color.BLUE);
        // The thickness is stored as text; a non-numeric value throws NumberFormatException.
        float thickness = Float.parseFloat(prefs.getString("grueso_tmg", "4"));
        trackPaint.setColor(tmgCol);
        trackPaint.setStrokeWidth(Aplicacion.instance.config.displayScale * thickness);
        trackBorderPaint.setColor(Color.WHITE);
        // The border is 1.5 times as wide and is drawn first, so it shows as an outline; thickness
        // 4 at displayScale 2 gives an 8 px line over a 12 px border.
        trackBorderPaint.setStrokeWidth(Aplicacion.instance.config.displayScale * thickness * 1.5f);
        circlePosition = prefs
                .getInt("circ_pos", -527620056);
        dashboardViewer = prefs.getBoolean("dashboard_viewer", false);
        // The two viewer options exclude each other: with both preferences on, viewerLine becomes
        // true and dashboardViewer false.
        viewerLine = dashboardViewer && prefs.getBoolean("viewer_line", false);
        dashboardViewer = dashboardViewer && !viewerLine;

    }


    @Override
    public void drawOverlay(final Canvas canvas, int where, int originX, int originY, int w, int h, float rotation, float scale) {
        // where picks the pass: 1 for the circles, 2 for the lines and cursor; any other value
        // draws nothing.
        if (!drawing || !positionValid) return;
        switch (where) {
            case 1:
                if (following && Aplicacion.instance.config.showPositionCircle)
                    renderer.draw(screenPosition[0] - originX, screenPosition[1] - originY, tmpXY, canvas, mapScale, rotation, circlePosition, scale, true);
                if (paintGps) {
                    canvas.save();
                    canvas.translate(screenPosition[0] - originX, screenPosition[1] - originY);
                    canvas.drawCircle(0f, 0f, accuracyRadius, accuracyFillPaint);
                    canvas.drawCircle(0f, 0f, accuracyRadius, accuracyStrokePaint);
                    canvas.restore();
                }
                break;
            case 2:
                canvas.save();
                canvas.translate(screenPosition[0] - originX, screenPosition[1] - originY);
                // Undoes the canvas scale so lines, wedge and bitmap keep their screen size at any
                // zoom.
                canvas.scale(1f / scale, 1f / scale);
                // After this, negative y points along the travel direction as seen on the rotated
                // map.
                canvas.rotate(rotation - direction);
                // Three canvas heights up, enough to run off any edge.
                float lineLength = canvas.getHeight() * -3;
                if (showTrack) {
                    canvas.drawLine(0f, 0f, 0f, lineLength, trackBorderPaint);
                    canvas.drawLine(0f, 0f, 0f, lineLength, trackPaint);
                }
                if (viewerLine || dashboardViewer) {
                    // Turns to the compass heading; the rotate below undoes this, so the bitmap is
                    // again drawn at rotation minus direction.
                    canvas.rotate(direction - compassOffset);
                    if (viewerLine) {
                        canvas.drawLine(0f, 0f, 0f, lineLength, headingLinePaint);
                        canvas.drawLine(0f, 0f, 0f, lineLength, arrowStrokePaint);
                    }
                    if (dashboardViewer) {
                        canvas.drawPath(arrowPath, arrowFillPaint);
                        canvas.drawPath(arrowPath, arrowStrokePaint);
                    }
                    canvas.rotate(compassOffset - direction);
                }

                // Centers the bitmap on the position using the half sizes from setCompassMode.
                canvas.drawBitmap(frames[frameIndex], -halfWidth, -halfHeight, null);
                canvas.restore();
                break;
            default:
                return;
        }

    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if another is not a MapContext.
        return comparePriority((MapContext) another);
    }


    public int comparePriority(MapContext another) {
        // Zero for equal priority; another priority of 1000 gives 100.
        return 1100 - another.getPriority();
    }

    @Override
    public void onStop() {
    }

    @Override
    public int getPriority() {
        return 1100;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isReady() {
        return drawing && positionValid;
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean moved) {
        renderer.setZoomLevel(zoomLevel);
    }

    /**
     * Callers must ensure track is set and pointIndex is in range. The radius is converted to
     * meters with the old scale before metersPerPixel is overwritten, which keeps the accuracy in
     * meters constant across levels: 10 px at 2 m/px is 20 m, giving 5 px at 4 m/px.
     */
    public final void updateCursor() {
        CoefficientProvider coef = track.levels[pointIndex].getCoefficients();
        coef.getTransformedInts(latLon[0], latLon[1], screenPosition);
        float radiusMeters = accuracyRadius * metersPerPixel;
        metersPerPixel = (float) track.levels[pointIndex]
                .getMetersPerPixel(latLon[0], latLon[1]);
        accuracyRadius = (radiusMeters / metersPerPixel);
        positionValid = true;
    }

    @Override
    public void setXYMap(Location center, int[] previousCenter, float metersPerPixel) {
        // Only the scale is kept, as mapScale for renderer.draw.
        mapScale = metersPerPixel;
    }

    @Override
    public void onTrackChanged(final List mapSourceList, final MapContext.OverlayListener listener) {

    }

    public void setCompassOffset(float offset) {
        this.compassOffset = offset;
    }

    public void setCompassMode(int compassMode) {
        // Mode 0 uses one bitmap in all frames, mode 1 three frames, and any other mode a file
        // from ImagePathUtil.getCursorPath.
        if (compassMode == 0) {
            frames[0] = BitmapFactory.decodeResource(
                    Aplicacion.instance.getResources(),
                    R.drawable.drawable_centro_view);
            frames[1] = frames[2] = frames[0];
        } else if (compassMode == 1) {
            frames[0] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.drawable_aqui_s0);
            frames[1] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.drawable_aqui_s1);
            frames[2] = BitmapFactory.decodeResource(getResources(),
                    R.drawable.drawable_aqui_s2);
        } else {
            String imgstr = ImagePathUtil.getCursorPath(compassMode);
            if (imgstr != null) {
                File imgfile = new File(imgstr);
                if (imgfile.exists()) {
                    frames[0] = BitmapFactory.decodeFile(imgfile
                            .getAbsolutePath());
                    frames[1] = frames[2] = frames[0];
                }
            }
            // Falls back to mode 1 when no bitmap was decoded; if frames[0] still holds a bitmap
            // from an earlier call, that bitmap is kept instead.
            if (frames[0] == null) {
                setCompassMode(1);
                return;
            }

        }
        // Half sizes come from frame 0 alone, so every frame is centered as if it had that size.
        halfHeight = frames[0].getHeight() / 2;
        halfWidth = frames[0].getWidth() / 2;

    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    @Override
    public void setDrawing(boolean draw) {
        this.drawing = draw;
        if (draw) {
            // Enabling registers the listener and replays the last known location at once, so the
            // cursor can appear before the next fix.
            Aplicacion.instance.progressNotifier.register(LocationEvent.EVENT_TYPE, gpsListener);
            Location loc = LocationService.getInstance().getLastLocation(false);
            if (loc != null) {
                LocationEvent locationEvent = new LocationEvent(loc, 0.0, 0.0, 0);
                gpsListener.onLocationEvent(locationEvent);
            }
        } else {
            Aplicacion.instance.progressNotifier.unregister(LocationEvent.EVENT_TYPE, gpsListener);
            // Disabling hides the cursor until a new fix arrives with a valid track.
            positionValid = false;
            hasFix = false;
        }
        // direction resets on both enable and disable.
        direction = 0f;
    }

    public void setMetrosPixel(float metersPerPixel) {
        this.metersPerPixel = metersPerPixel;
    }

    public void setPaintGps(boolean paint) {
        paintGps = paint;
    }
}
