package com.obdera.oruxmaps.misviews.interfaces;

import android.graphics.Canvas;

/**
 * Something drawn over the map ("pintable"): it draws itself on a layer at the map position
 * x, y with the map's rotation, follows the zoom, and can be switched off.
 */
public interface Pintable {
    void pintate(Canvas canvas, int capa, float x, float y, float angulo);

    void setNivelZoom(float zoom);

    boolean isPintate();

    void setPintate(boolean pintate);

    /** Recomputes the screen positions after the map moved. */
    void actualizaPosicionamiento();
}
