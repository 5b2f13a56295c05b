/*
 * The a method shows the given color on the stroke preview and stores it in the holder that saving
 * reads; b is left empty.
 */
package com.obdera.oruxmaps.actividades;

import android.view.View;

import unnamed.DepthCounter;

public class StrokeColorCallback implements com.att.preference.colorpicker.a.a_2 {

    private final View view;
    private final DepthCounter holder;

    public StrokeColorCallback(final ActivityTrackSegList activity, final View view, final DepthCounter holder) {
        this.view = view;
        this.holder = holder;
    }

    @Override
    public void b() {}

    @Override
    public void a(final int color) {
        view.setBackgroundColor(color);
        holder.color = color;
    }
}
