/*
 * androidx list preference whose summary row shows its own summary followed by the selected
 * entry's label, as HTML in up to five lines. setValue composes the text and updates the summary
 * view captured in onBindViewHolder, which reapplies the stored text whenever the row is rebound.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;

import unnamed.HtmlUtil;
import androidx.preference.PreferenceViewHolder;

public class MyListPreferenceX extends ListPreference {


    private String summary;
    private TextView tv;

    public MyListPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getEntry() {
        try {
            return super.getEntry();
        } catch (Exception ex) {
            // If the lookup throws, the value is reset to the first entry and its label is
            // returned, so callers still get a selection.
            setValue(getEntryValues()[0].toString());
            return getEntries()[0];
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Cached so setValue can refresh the summary without waiting for a rebind.
        tv = (TextView) holder.findViewById(android.R.id.summary);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setMaxLines(5);
            if (summary != null) tv.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
            else tv.setText(Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public void setValue(String value) {
        // Null is ignored, leaving the previous value stored.
        if (value == null) return;
        super.setValue(value);
        // show the selected entry in the summary
        if (getEntry() != null) {
            // Rebuilt from getSummary each time rather than appended, so labels do not accumulate.
            summary = (getSummary() != null) ? getSummary().toString() : "";
            summary += HtmlUtil.prefixSeparator(getEntry().toString(), !summary.isEmpty());
            if (tv != null) {
                tv.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    public MyListPreferenceX(Context context) {
        super(context);
    }
}
