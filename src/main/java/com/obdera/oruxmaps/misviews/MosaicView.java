package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MapContext;
import unnamed.MapLayer2;

/**
 * The map: a mosaic of the tiles of one level around a center pixel, zoomed by the image zoom and
 * turned by the view angle, with the overlays (pintables) drawn over it in three passes (lines,
 * then icons and labels, then the rest).
 */
public class MosaicView extends View implements MapViewport {

    /** The larger side of the map view, in pixels; the tile layout is sized after it. */
    public static int viewSize = 1024;

    public MapLayer2 layer;
    public int levelZoom;
    public int maxTileX;
    public int maxTileY;
    public int totalTiles = 9;
    public int tileSize = 256;
    public int gridSide = 3;
    public boolean gridVisible;
    // Map pixel at the cursor
    public int centerX;
    public int centerY;

    public float imageZoom = 1f;
    public float angle;
    public boolean rotation;
    public boolean paused;
    public boolean moving;
    public float cursorPosition;

    public List pintables = new ArrayList();
    public SizeChangeListener sizeListener;
    public ComputedScrollCallback scrollCallback;

    public final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint gridPaint = new Paint();
    public final Rect src = new Rect();
    public final Rect dst = new Rect();
    public final Rect viewport = new Rect();

    public MosaicView(Context context) {
        super(context);
        init();
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewSize = Math.max(w, h);
        if (sizeListener != null) sizeListener.onSizeChanged();
    }

    @Override
    public void loadMap(MapLayer2 mapLayer, int zoom, int maxTileX, int maxTileY, int[] center, int totalTiles, int tileSize, int gridSide, boolean gridVisible) {
        this.layer = mapLayer;
        this.levelZoom = zoom;
        this.maxTileX = maxTileX;
        this.maxTileY = maxTileY;
        this.centerX = center[0];
        this.centerY = center[1];
        this.totalTiles = totalTiles;
        this.tileSize = tileSize;
        this.gridSide = gridSide;
        this.gridVisible = gridVisible;
        postInvalidate();
    }

    /** Distance, in view pixels, from the view center down to the cursor. */
    @Override
    public float getPixelsMapCursorToViewCenter() {
        // Position 0.5 on an 800-pixel high view puts the cursor 200 pixels below the center.
        return cursorPosition * getHeight() / 2f;
    }

    @Override
    public float getCursorRelativePosition() {
        return cursorPosition;
    }

    @Override
    public void setCursorRelativePosition(float position) {
        this.cursorPosition = position;
        postInvalidate();
    }

    /** Half the diagonal of the view, in map pixels: everything within it may be seen. */
    private float reach() {
        float w = getWidth(), h = getHeight() + 2 * Math.abs(getPixelsMapCursorToViewCenter());
        return (float) Math.sqrt(w * w + h * h) / 2f / imageZoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (getWidth() == 0 || getHeight() == 0) return;
        float r = reach();
        int originX = (int) (centerX - r);
        int originY = (int) (centerY - r);
        int size = (int) (2 * r) + 1;

        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f + getPixelsMapCursorToViewCenter());
        if (rotation) canvas.rotate(-angle);
        canvas.scale(imageZoom, imageZoom);
        canvas.translate(originX - centerX, originY - centerY);

        MapLayer2 l = layer;
        if (l != null && tileSize > 0) {
            int x0 = Math.max(0, Math.floorDiv(originX, tileSize));
            int y0 = Math.max(0, Math.floorDiv(originY, tileSize));
            int x1 = Math.min(maxTileX, Math.floorDiv(originX + size, tileSize));
            int y1 = Math.min(maxTileY, Math.floorDiv(originY + size, tileSize));
            int ctx = Math.floorDiv(centerX, tileSize), cty = Math.floorDiv(centerY, tileSize);
            // Nearest tiles first, and no more than the layer keeps.
            List<int[]> wanted = new ArrayList<>();
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    wanted.add(new int[]{x, y, Math.max(Math.abs(x - ctx), Math.abs(y - cty))});
            Collections.sort(wanted, (a, b) -> a[2] - b[2]);
            int n = Math.min(wanted.size(), Math.max(1, totalTiles));
            tilePaint.setFilterBitmap(filtering);
            for (int i = 0; i < n; i++) {
                int[] t = wanted.get(i);
                Bitmap b = l.getTile(t[0], t[1], levelZoom, tileSize);
                int left = t[0] * tileSize - originX, top = t[1] * tileSize - originY;
                dst.set(left, top, left + tileSize, top + tileSize);
                if (b != null && !b.isRecycled()) {
                    src.set(0, 0, b.getWidth(), b.getHeight());
                    canvas.drawBitmap(b, src, dst, tilePaint);
                }
                if (gridVisible) canvas.drawRect(dst, gridPaint);
            }
        }

        List drawn = new ArrayList(pintables);
        Collections.sort(drawn);
        float rot = rotation ? angle : 0f;
        for (int pass = 1; pass <= 3; pass++)
            for (Object o : drawn)
                ((MapContext) o).draw(canvas, pass, originX, originY, size, size, rot, imageZoom);
        canvas.restore();
    }

    public boolean filtering = true;

    @Override
    public void computeScroll() {
        ComputedScrollCallback cb = scrollCallback;
        if (cb != null) {
            scrollCallback = null;
            cb.onComputedScroll();
        }
    }

    @Override
    public void setCallWhenComputedScroll(ComputedScrollCallback callback) {
        this.scrollCallback = callback;
    }

    @Override
    public boolean isComputing() {
        return scrollCallback != null;
    }

    @Override
    public void abortFling() {
        scrollCallback = null;
    }

    @Override
    public void clearOverlays() {
        pintables.clear();
        postInvalidate();
    }

    @Override
    public void invalidateOverlay() {
        postInvalidate();
    }

    /** Frees the tiles in memory. */
    @Override
    public void recycle() {
        if (layer != null) layer.release();
    }

    /** At the start of a move: reads asked for on the way are dropped. */
    @Override
    public void releaseBitmaps() {
        moving = true;
        if (layer != null) layer.reset();
    }

    @Override
    public void reset() {
        moving = false;
        postInvalidate();
    }

    @Override
    public void startMoving() {
        releaseBitmaps();
    }

    @Override
    public void stopMoving() {
        reset();
    }

    @Override
    public void redrawTiles() {
        postInvalidate();
    }

    @Override
    public void clearTiles() {
        if (layer != null) layer.reset();
        layer = null;
    }

    @Override
    public void computeLayout() {
        requestLayout();
        postInvalidate();
    }

    /** Moves the cursor to map pixel (x, y). */
    @Override
    public void scrollBy(int x, int y) {
        centerX = x;
        centerY = y;
    }

    @Override
    public void centerOn(int x, int y) {
        scrollBy(x, y);
    }

    /** The map pixels seen, before rotation. */
    @Override
    public Rect getViewPortZoom() {
        int hw = (int) (getWidth() / 2f / imageZoom);
        int hh = (int) (getHeight() / 2f / imageZoom);
        int cy = centerY - (int) (getPixelsMapCursorToViewCenter() / imageZoom);
        viewport.set(centerX - hw, cy - hh, centerX + hw, cy + hh);
        return viewport;
    }

    @Override
    public float getImageZoom() {
        return imageZoom;
    }

    @Override
    public void setImageZoom(float im) {
        this.imageZoom = im;
    }

    @Override
    public void setRotation(boolean rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    @Override
    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    public void setOnChangeSizeListener(SizeChangeListener listener) {
        this.sizeListener = listener;
    }

    @Override
    public void setPaused(boolean p) {
        this.paused = p;
        if (!p) postInvalidate();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public List getPintables() {
        return pintables;
    }

    @Override
    public void setPintables(List pintables) {
        this.pintables = pintables;
        postInvalidate();
    }

    @Override
    public void addPintable(MapContext pintable) {
        if (!pintables.contains(pintable)) pintables.add(pintable);
        postInvalidate();
    }

    @Override
    public void removePintable(MapContext pintable) {
        pintables.remove(pintable);
        postInvalidate();
    }
}
