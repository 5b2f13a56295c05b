/*
 * The a method shows the given color on the fill preview, stores it in the holder that saving
 * reads, and turns fill on in both the flag and the switch; b is left empty.
 */
package com.obdera.oruxmaps.actividades;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import unnamed.DepthCounter;
import unnamed.FlagHolder;

public class FillColorCallback implements com.att.preference.colorpicker.a.a_2 {

    private final View view;
    private final DepthCounter holder;
    private final FlagHolder flag;
    private final SwitchCompat fillSwitch;

    public FillColorCallback(final ActivityTrackSegList activity, final View view, final DepthCounter holder, final FlagHolder flag, final SwitchCompat fillSwitch) {
        this.view = view;
        this.holder = holder;
        this.flag = flag;
        this.fillSwitch = fillSwitch;
    }

    @Override
    public void b() {}

    @Override
    public void a(final int color) {
        view.setBackgroundColor(color);
        holder.color = color;
        // Picking a color also enables fill.
        flag.enabled = true;
        fillSwitch.setChecked(true);
    }
}
