package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.Tile;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;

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
        if (llamame != null) llamame.alerta();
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
        if (getWidth() == 0 || getHeight() == 0 || !dibujate) return;
        float r = reach();
        int originX = (int) (centerX - r);
        int originY = (int) (centerY - r);
        int size = (int) (2 * r) + 1;

        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f + getPixelsMapCursorToViewCenter());
        if (perspectiva > 0) {
            // the map tilted back by the perspective angle around the cursor
            if (camera == null) camera = new Camera();
            camera.save();
            camera.rotateX(perspectiva);
            camera.getMatrix(perspectivaMatrix);
            camera.restore();
            canvas.concat(perspectivaMatrix);
        }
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
        } else if (mapaRaiz != null) {
            pintaMosaico(canvas, originX, originY, size);
        }

        List drawn = new ArrayList(pintables);
        Collections.sort(drawn);
        float rot = rotation ? angle : 0f;
        for (int pass = 1; pass <= 3; pass++)
            for (Object o : drawn)
                ((MapContext) o).draw(canvas, pass, originX, originY, size, size, rot, imageZoom);
        // the old overlays: layer 0 (shadows, accuracy), 1 (lines), 2 (icons)
        List<Pintable> viejos = new ArrayList<>(pintablesViejos);
        for (int capa = 0; capa <= 2; capa++)
            for (Pintable p : viejos)
                if (p.isPintate()) p.pintate(canvas, capa, originX, originY, rot);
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

    // ---- the older map code's view (ActivityMap): a MapaRaiz layer read through its downloader ----

    /** Told when the view's size changes. */
    public interface Call {
        void alerta();
    }

    public Call llamame;
    public MapaRaiz mapaRaiz;
    public int nivelMapa;
    public boolean dibujate = true;
    public float perspectiva;
    public final List<Pintable> pintablesViejos = new ArrayList<>();
    private Camera camera;
    private final Matrix perspectivaMatrix = new Matrix();
    private Handler tileHandler;

    public void setLlamame(Call llamame) {
        this.llamame = llamame;
    }

    public void resetPintables() {
        pintablesViejos.clear();
        postInvalidate();
    }

    public void addPintable(Pintable pintable) {
        if (!pintablesViejos.contains(pintable)) pintablesViejos.add(pintable);
        postInvalidate();
    }

    public void removePintable(Pintable pintable) {
        pintablesViejos.remove(pintable);
        postInvalidate();
    }

    /** The cursor at pixel row top of a view alto pixels high (the map's center follows it). */
    public void setPosTop(int alto, int top) {
        if (alto > 0) setCursorRelativePosition((top - alto / 2f) / (alto / 2f));
    }

    /** Pixels from the view's center down to the cursor. */
    public float getDiffM() {
        return getPixelsMapCursorToViewCenter();
    }

    /** Reads the tiles again. */
    public void refresh() {
        reciclaBitmaps();
        postInvalidate();
    }

    public float getPerspectiva() {
        return perspectiva;
    }

    /** Degrees the map is tilted back, from 0 (flat) to 60 (the drag gesture steps it by 2). */
    public void setPerspectiva(float perspectiva) {
        this.perspectiva = Math.max(0f, Math.min(60f, perspectiva));
        postInvalidate();
    }

    /** Frees the tiles in memory. */
    public void reciclaBitmaps() {
        if (mapaRaiz != null) mapaRaiz.getDownloader().resetCache();
        recycle();
    }

    public void setDibujate(boolean dibujate) {
        this.dibujate = dibujate;
        if (dibujate) postInvalidate();
    }

    /** Drops the tile reads under way, then runs r on handler. */
    public void paraRecolocador(Runnable r, Handler handler) {
        if (mapaRaiz != null) mapaRaiz.getDownloader().eliminaPendientes();
        if (layer != null) layer.reset();
        handler.post(r);
    }

    /** Takes the tile reads up again, then runs r on handler. */
    public void reiniciaRecolocador(Runnable r, Handler handler) {
        retomaDownloaderHandler();
        handler.post(r);
    }

    /** Shows layer nivel of map (bitmaps: tiles already read, may be null). */
    public void iniciaMosaico(MapaRaiz map, int nivel, Bitmap[][] bitmaps) {
        layer = null;
        mapaRaiz = map;
        nivelMapa = nivel;
        retomaDownloaderHandler();
        postInvalidate();
    }

    public void setImageZoom(float im, boolean redibuja) {
        setImageZoom(im);
        if (redibuja) postInvalidate();
    }

    /** The map's downloader tells this view (again) when a tile has been read. */
    public void retomaDownloaderHandler() {
        if (mapaRaiz == null) return;
        if (tileHandler == null) tileHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) invalidate();
            }
        };
        mapaRaiz.getDownloader().setHandler(tileHandler);
    }

    public void liberaRecursos() {
        reciclaBitmaps();
        if (mapaRaiz != null) mapaRaiz.getDownloader().setHandler(null);
        mapaRaiz = null;
        pintablesViejos.clear();
    }

    /** Draws the tiles of the old map's layer seen from map pixel (originX, originY). */
    private void pintaMosaico(Canvas canvas, int originX, int originY, int size) {
        if (nivelMapa < 0 || nivelMapa >= mapaRaiz.capasMapa.length) return;
        Mapa mapa = mapaRaiz.capasMapa[nivelMapa];
        int tw = mapa.anchoImagen > 0 ? mapa.anchoImagen : 256;
        int th = mapa.altoImagen > 0 ? mapa.altoImagen : 256;
        int x0 = Math.max(0, Math.floorDiv(originX, tw));
        int y0 = Math.max(0, Math.floorDiv(originY, th));
        int x1 = Math.min(mapa.numeroImagenesX - 1, Math.floorDiv(originX + size, tw));
        int y1 = Math.min(mapa.numeroImagenesY - 1, Math.floorDiv(originY + size, th));
        if (x1 < x0 || y1 < y0) return;
        int[][] cuadricula = new int[2][];
        cuadricula[0] = new int[x1 - x0 + 1];
        cuadricula[1] = new int[y1 - y0 + 1];
        for (int i = 0; i < cuadricula[0].length; i++) cuadricula[0][i] = x0 + i;
        for (int i = 0; i < cuadricula[1].length; i++) cuadricula[1][i] = y0 + i;
        com.obdera.oruxmaps.mapas.MapDownloaderInterface d = mapaRaiz.getDownloader();
        // the cache must hold every tile seen, else the tiles would push each other out
        int n = cuadricula[0].length * cuadricula[1].length;
        if (d.getCacheSize() < 2 * n) d.setCacheSize(2 * n);
        tilePaint.setFilterBitmap(filtering);
        for (Tile t : d.getTile(mapa, cuadricula, mapa.nivelCapa)) {
            int left = t.x * tw - originX, top = t.y * th - originY;
            dst.set(left, top, left + tw, top + th);
            Bitmap b = t.image;
            if (b != null && !b.isRecycled()) {
                src.set(0, 0, b.getWidth(), b.getHeight());
                canvas.drawBitmap(b, src, dst, tilePaint);
            }
            if (gridVisible) canvas.drawRect(dst, gridPaint);
        }
    }
}
