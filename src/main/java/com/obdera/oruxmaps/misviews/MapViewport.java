/*
 * Declares what a map display surface offers the rest of the app: loading a map layer into tiles,
 * scrolling, centring and flinging, zoom and rotation settings, cursor placement, pausing, and a
 * list of MapContext items to draw. Two nested one-method interfaces let a caller hear about size
 * changes and about finished scroll computations.
 */
package com.obdera.oruxmaps.misviews;

import android.graphics.Rect;

import java.util.List;

import unnamed.MapLayer2;
import unnamed.MapContext;

public interface MapViewport {
    float getPixelsMapCursorToViewCenter();
    void clearOverlays();
    void invalidateOverlay();
    void recycle();
    void releaseBitmaps();

    void redrawTiles();
    /**
     * Takes the layer with an origin, an offset and tile or triangle sizing values; the force flag
     * is passed through for the implementation to act on.
     */
    void loadMap(MapLayer2 mapLayer, int px0, int py0, int pxOffset, int[] trianglesP1P2P3, int tilesTriangles, int maxTilesTriangles_1, int maxTilesPow2, boolean force);
    void computeLayout();
    boolean isComputing();
    void scrollBy(int x, int y);

    Rect getViewPortZoom();
    float getImageZoom();
    void setImageZoom(float im);
    int getWidth();
    int getHeight();
    void setVisibility(int v);
    void postInvalidate();
    void setRotation(boolean rotation);
    void setFiltering(boolean filtering);
    void setAngle(float angle);
    void setOnChangeSizeListener(SizeChangeListener listener);
    void setCallWhenComputedScroll(ComputedScrollCallback callback);
    void setPaused(boolean p);
    float getCursorRelativePosition();
    void setCursorRelativePosition(float position );
    boolean isPaused();
    /** Ends a move or animation: the tiles of the new place are read. */
    void reset();
    /** Forgets the map shown. */
    void clearTiles();
    void centerOn(int x, int y);
    void startMoving();
    void stopMoving();
    void abortFling();

    /**
     * Registered through setOnChangeSizeListener; a single no-argument callback.
     */
    static interface SizeChangeListener{
        public void onSizeChanged();
    }

    /**
     * Registered through setCallWhenComputedScroll; a single no-argument callback.
     */
    static interface ComputedScrollCallback{
        public void onComputedScroll();
    }

    //pintables
    public List getPintables();
    /**
     * The drawable list is raw-typed; addPintable and removePintable work on MapContext items.
     */
    public void setPintables(List pintables);
    public  void addPintable(MapContext pintable);
    public  void removePintable(MapContext pintable);

}
