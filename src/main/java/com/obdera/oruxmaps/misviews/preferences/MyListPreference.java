/*
 * List preference on the framework API that shows the selected entry's label after its own
 * summary, as HTML in up to five lines. setValue composes that text and pushes it to the view
 * captured in onBindView, which reapplies it on rebinding.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.HtmlUtil;

public class MyListPreference extends ListPreference {

    /**
     * Public, so other classes can read or change the view and the composed text directly.
     */
    public TextView summaryView;
    public String summary;

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getEntry() {
        try {
            return super.getEntry();
        } catch (Exception ex) {
            // If the lookup throws, the value falls back to the first entry so the preference
            // still has a usable selection.
            setValue(getEntryValues()[0].toString());
            return getEntries()[0];
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setMaxLines(5);
            if (summary != null) summaryView.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
            else summaryView.setText(Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY));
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
            if (summaryView != null) {
                summaryView.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }
}
