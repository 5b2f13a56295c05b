// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android): its renderer can't be had here.
// An inert view with only the members the app calls; it draws nothing.
package com.mapbox.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.ListenerAdapter;
import unnamed.MapOptions;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, MapOptions options) {
        super(context);
    }

    /** The map of the view; the stand-in has none to give. */
    public void getMapboxMap() {
    }

    // Life cycle of the renderer (start, stop, destroy, low memory): nothing runs here.
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    /** Adds a listener of the rendered map; no map is rendered, so it is never called. */
    public void e(ListenerAdapter listener) {
    }
}
