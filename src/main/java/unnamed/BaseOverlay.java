package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Common part of the overlays that draw routes and their waypoints: priority, zoom, map scale,
 * the current map's coefficients, label paints and a background executor. The MapContext steps
 * are handed to this class's names: drawOverlay to drawLayer, rebuildPathAsync to onMapChanged,
 * onItemsChanged to collectItems and loadPreferences to applyPreferences.
 */
public abstract class BaseOverlay implements MapContext {

    /** Colour the label outlines contrast with. */
    public interface ColorSource {
        int getColor();
    }

    public int priority;
    public int zoomLevel;
    /** Image zoom of the map view; widths are divided by it. */
    public float scale = 1.0f;
    public boolean animated;
    public boolean ready;
    public boolean drawing = true;
    public CoefficientProvider coefficientProvider;
    public ColorSource colorSource = () -> Aplicacion.instance.config.textColor;
    public ExecutorService executor = Aplicacion.instance.mainExecutor;
    public float textSize;
    public Paint textFillPaint;
    public Paint textBorderPaint;

    /** init runs here, before the subclass constructor body; subclasses extend it. */
    public BaseOverlay() {
        init();
    }

    /** Builds the paints; subclasses call it first and then add theirs. */
    public void init() {
        textSize = 14.0f * Aplicacion.instance.config.velocity;
        textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textFillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textFillPaint.setTextSize(textSize);
        textBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBorderPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textBorderPaint.setTextSize(textSize);
        textBorderPaint.setStyle(Paint.Style.STROKE);
        textBorderPaint.setStrokeWidth(2.0f * Aplicacion.instance.config.velocity);
        // Set here rather than through updateColors: subclasses extend updateColors with paints
        // they create after this init.
        int c = colorSource.getColor();
        textFillPaint.setColor(c);
        textBorderPaint.setColor(StringUtil.contrastColor(c));
    }

    /** Label colours: the configured text colour, outlined in its contrast colour. */
    public void updateColors() {
        int c = colorSource.getColor();
        textFillPaint.setColor(c);
        textBorderPaint.setColor(StringUtil.contrastColor(c));
    }

    public void applyPreferences() {
        updateColors();
    }

    @Override
    public void loadPreferences() {
        applyPreferences();
    }

    public CoefficientProvider getCoefficients() {
        return coefficientProvider;
    }

    /** Takes the zoom and coefficients of the map level shown; null when the level is unknown. */
    public void onMapChanged(MapSource map, int level) {
        if (map != null && map.levels != null && level >= 0 && level < map.levels.length) {
            coefficientProvider = map.levels[level].getCoefficients();
            zoomLevel = map.levels[level].level;
        } else {
            coefficientProvider = null;
        }
    }

    @Override
    public void rebuildPathAsync(MapSource map, int levelIndex) {
        onMapChanged(map, levelIndex);
    }

    public abstract void drawLayer(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale);

    @Override
    public void drawOverlay(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale) {
        if (drawing) drawLayer(canvas, pass, originX, originY, width, height, rotation, scale);
    }

    /** Adds the items under the touched position. */
    public void collectItems(List items, OverlayListener position) {
    }

    @Override
    public void onItemsChanged(List items, OverlayListener position) {
        collectItems(items, position);
    }

    public int getIconResource() {
        return 0;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int compareTo(Object other) {
        return getPriority() - ((MapContext) other).getPriority();
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setZoomLevel(float zoom, boolean animated) {
        this.scale = zoom;
        this.animated = animated;
    }

    @Override
    public void setXYMap(Location center, int[] centerPixel, float mapAngle) {
    }

    /**
     * Arrow head used as a path-dash stamp, pointing along the path: its size grows with the
     * density and with extra, and shrinks with the zoom scale.
     */
    public Path buildArrowPath(Path path, float zoomScale, float extra) {
        float d = Aplicacion.instance.config.velocity;
        float len = (3.0f + extra) * d / zoomScale;
        float half = (2.0f + extra / 2.0f) * d / zoomScale;
        path.reset();
        path.moveTo(len, 0.0f);
        path.lineTo(-len, -half);
        path.lineTo(-len / 2.0f, 0.0f);
        path.lineTo(-len, half);
        path.close();
        return path;
    }

    /**
     * Draws each visible waypoint's icon with its anchor on the point and its title under it. The
     * canvas is scaled by 1/lineScale so icons keep their pixel size.
     */
    public void drawWaypoints(List markers, Canvas canvas, int x, int y, float rotation, float lineScale) {
        if (markers == null || markers.isEmpty()) return;
        canvas.save();
        float inv = 1.0f / lineScale;
        canvas.scale(inv, inv);
        for (Object o : markers) {
            MapOverlayItem item = (MapOverlayItem) o;
            if (!item.visible) continue;
            canvas.save();
            canvas.translate((item.x - x) * lineScale, (item.y - y) * lineScale);
            canvas.rotate(rotation);
            if (item.bitmap == null) item.refresh(true);
            canvas.drawBitmap(item.bitmap, -item.anchorX, -item.anchorY, null);
            String title = item.getTitle();
            if (title != null && !title.isEmpty() && Aplicacion.instance.config.showWaypointNames) {
                float w = textFillPaint.measureText(title) / 2.0f;
                canvas.drawText(title, -w, textSize, textBorderPaint);
                canvas.drawText(title, -w, textSize, textFillPaint);
            }
            canvas.restore();
        }
        canvas.restore();
    }
}
