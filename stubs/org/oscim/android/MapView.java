package org.oscim.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import unnamed.OscimMap;

/**
 * Stand-in for VTM's MapView (an inert GL view): it holds the map but starts no GL thread, so
 * lifecycle calls and GL events do nothing.
 */
public class MapView extends GLSurfaceView {

    /** OpenGL ES version asked for (lowered to 2 when 3 is not available). */
    public static double OPENGL_VERSION = 2.0;

    private final OscimMap map = new OscimMap();

    public MapView(Context context) {
        super(context);
    }

    public OscimMap map() {
        return map;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public void onDestroy() {
        map.layers().clear();
    }

    @Override
    public void queueEvent(Runnable r) {
    }
}
