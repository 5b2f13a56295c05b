/*
 * Sets the text of the chart's touch marker to the entry's y value with one decimal, in the device
 * locale. When the entry's data is a non-empty String, that text goes on a line above the value,
 * so y 12.34 with data "Peak" shows "Peak" then "12.3". If the layout has no tvContent view, the
 * text is left unchanged, but the base refresh still runs.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

import unnamed.Highlight;

/**
 * Marker shown over the touched chart value: the value's name (when it has one) and its y value.
 */
public class MyMarkerView extends MarkerView {
    private final TextView content;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        content = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        if (content != null && entry != null) {
            String value = String.format(Locale.getDefault(), "%.1f", entry.y);
            Object data = entry.getData();
            content.setText(data instanceof String && !((String) data).isEmpty() ? data + "\n" + value : value);
        }
        super.refreshContent(entry, highlight);
    }
}
