/*
 * Draws the multitrack layer: stage 1 strokes each followed track's trace path, stage 2 draws each
 * person's marker, alert badge and name with the age of the last fix. rebuildPaths gives the
 * current track map to a PathBuildTask on the executor and stops drawing until that task publishes
 * the new paths and sets drawing back on. Stroke width follows the zoom level, and hit testing
 * collects the markers that report themselves near the listener.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.MultiTrackLayer.TrackEntry;
import unnamed.ServiceState.ServiceStateValue;

public class MultiTrackOverlay extends Overlay2 {
    /**
     * False while paths are rebuilt or the layer is paused or stopped; drawTracks draws nothing
     * then.
     */
    public boolean drawing;
    public int priority;
    public float zoom;
    public final MultiTrackLayer layer;
    public Paint paint;
    public Paint textPaint;
    public int textOffsetX;
    public int textOffsetY;
    public GeocodeTask buildTask;

    public MultiTrackOverlay(MultiTrackLayer layer) {
        this.layer = layer;
    }

    public static void setReady(MultiTrackOverlay overlay, boolean drawing) {
        overlay.drawing = drawing;
    }

    /**
     * All three return the same projection; PathBuildTask reads them on its worker thread.
     */
    public static MapProjection getProjection(MultiTrackOverlay overlay) {
        return overlay.projection;
    }

    public static MapProjection getPathProjection(MultiTrackOverlay overlay) {
        return overlay.projection;
    }

    public static MapProjection getPointProjection(MultiTrackOverlay overlay) {
        return overlay.projection;
    }

    @Override
    public void rebuildPaths(MapSource src, int mapSize) {
        super.rebuildPaths(src, mapSize);
        if (projection == null) {
            return;
        }
        if (MultiTrackLayer.getTracks(layer).isEmpty()) {
            if (!MultiTrackLayer.getTracePaths(layer).isEmpty()) {
                MultiTrackLayer.setTracePaths(layer, new ArrayList());
            }
            return;
        }
        drawing = false;
        if (buildTask != null) {
            buildTask.cancel();
        }
        PathBuildTask task = new PathBuildTask(this, MultiTrackLayer.getTracks(layer));
        buildTask = task;
        executor.submit(task);
    }

    @Override
    public void applyStyle() {
        // Stroke width is divided by zoom; quickScale 6 at zoom 2 gives 3.
        textPaint.setColor(layer.app.config.lineSpacing);
        textPaint.setTextSize(layer.app.config.nudge);
        paint.setColor(layer.app.config.kernSpacing);
        paint.setStrokeWidth(layer.app.config.quickScale / zoom);
    }

    @Override
    public void drawTracks(Canvas canvas, int drawStage, int mapOffsetX, int mapOffsetY, int tileX, int tileY, float rotation, float scale) {
        MultiTrackLayer layer = this.layer;
        if (layer.state == ServiceStateValue.CREATED || !drawing) {
            return;
        }
        if (drawStage != 1) {
            if (drawStage == 2) {
                canvas.save();
                // Undo the canvas scale so bitmaps and text keep a fixed pixel size, while marker
                // positions are multiplied by scale instead.
                canvas.scale(1.0f / scale, 1.0f / scale);
                long now = System.currentTimeMillis();
                Collection values = MultiTrackLayer.getTracks(this.layer).values();
                for (Object obj : values) {
                    TrackEntry entry = (TrackEntry) obj;
                    // Markers whose latitude and longitude sum to zero are treated as not yet
                    // positioned.
                    if (entry.marker.latitude + entry.marker.longitude != 0) {
                        float x = (entry.marker.x - mapOffsetX) * scale;
                        float y = (entry.marker.y - mapOffsetY) * scale;
                        // Translate and rotate around the marker, then undo both in reverse order
                        // so the next marker starts from the same transform.
                        canvas.translate(x, y);
                        canvas.rotate(rotation);
                        if (entry.marker.bitmap == null) {
                            entry.marker.refresh(true);
                        }
                        canvas.drawBitmap(entry.marker.bitmap, -entry.marker.anchorX, -entry.marker.anchorY, null);
                        if (entry.marker.selected) {
                            canvas.drawBitmap(MultiTrackLayer.getAlertIcon(this.layer), -entry.marker.anchorX - MultiTrackLayer.getAlertOffset(this.layer), -entry.marker.anchorY - MultiTrackLayer.getAlertOffset(this.layer), null);
                        }
                        long ageMillis = now - entry.marker.date.getTime();
                        // Fixes older than two minutes show their age in whole minutes: 330000 ms
                        // gives the title followed by (5 min.).
                        String title = ageMillis > 120000L
                                ? String.format(Aplicacion.systemLocale, "%s (%d min.)", entry.marker.getTitle(), ageMillis / 60000L)
                                : entry.marker.getTitle();
                        // Avatars anchored at their vertical middle push the label down by half
                        // the background height.
                        float yOffset = entry.marker.verticalAnchor != 0.0f ? (float) textOffsetY : 0.0f;
                        canvas.drawText(title, textOffsetX, yOffset + this.layer.app.config.nudge, textPaint);
                        canvas.rotate(-rotation);
                        canvas.translate(-x, -y);
                    }
                }
                canvas.restore();
            }
        } else if (MultiTrackLayer.isShowTracks(layer)) {
            // Paths are kept in map coordinates and reused every frame, so each is shifted in
            // place for drawing and shifted back; quickReject skips those outside the clip.
            ArrayList paths = MultiTrackLayer.getTracePaths(this.layer);
            for (Object obj : paths) {
                Path path = (Path) obj;
                path.offset(-mapOffsetX, -mapOffsetY);
                if (!canvas.quickReject(path, Canvas.EdgeType.BW)) {
                    canvas.drawPath(path, paint);
                }
                path.offset(mapOffsetX, mapOffsetY);
            }
        }
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((MapContext) o);
    }

    @Override
    public void init() {
        priority = 600;
        zoom = 1.0f;
        // Paint flag 1 is ANTI_ALIAS_FLAG.
        paint = new Paint(1);
        textPaint = new Paint(1);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.STROKE);
        // The label sits 4 times config.velocity right of the anchor; textOffsetY is half the
        // person background height.
        textOffsetX = (int) (4.0f * Aplicacion.instance.config.velocity);
        textOffsetY = (int) (MultiTrackLayer.getPersonBackground(layer).getHeight() / 2.0f);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public int comparePriority(MapContext other) {
        return priority - other.getPriority();
    }

    @Override
    public void setDrawing(boolean active) {
        drawing = active;
    }

    @Override
    public void setZoomLevel(float tileSize, boolean moving) {
        // Keeps zoom for applyStyle and rescales the stroke the same way.
        zoom = tileSize;
        paint.setStrokeWidth(layer.app.config.quickScale / tileSize);
    }

    @Override
    public void addHitTargets(List collection, MapContext.OverlayListener listener) {
        Collection values = MultiTrackLayer.getTracks(layer).values();
        for (Object obj : values) {
            TrackEntry entry = (TrackEntry) obj;
            if (entry.marker.isNear(listener)) {
                collection.add(entry.marker);
            }
        }
    }
}
