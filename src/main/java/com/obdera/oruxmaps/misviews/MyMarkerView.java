package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

import unnamed.Highlight;

/**
 * The label shown over a touched chart value: its y value, and the waypoint name when the value
 * carries one.
 */
public class MyMarkerView extends MarkerView {
    public final TextView content;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        content = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        if (content != null) {
            String text = String.format(Locale.getDefault(), "%.1f", entry.y);
            if (entry.a() != null) text = entry.a() + "\n" + text;
            content.setText(text);
        }
        super.refreshContent(entry, highlight);
    }
}
