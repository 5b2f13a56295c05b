/*
 * Edit-text preference whose summary line shows its own summary followed by the current text,
 * rendered as HTML in up to five lines. It can also tag its title and dialog title with units.
 * setText and overwriteSummary compose that text into a field and push it to the bound view if one
 * exists; onBindViewHolder reapplies it when the row is bound again.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import unnamed.HtmlUtil;
import androidx.preference.PreferenceViewHolder;

public class MyEditTextPreferenceX extends EditTextPreference {

    private TextView tv;
    private String summary;

    /**
     * A title "Speed" with units "km/h" becomes "Speed (km/h)", and a null title gives just
     * "(km/h)"; each call appends again.
     */
    public void appendUnits(CharSequence title, String units) {
        super.setTitle((title != null ? title + " " : "") + "(" + units + ")");
        CharSequence dt = getDialogTitle();
        super.setDialogTitle((dt != null ? dt + " " : "") + "(" + units + ")");
    }

    public MyEditTextPreferenceX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Kept so setText and overwriteSummary can refresh the row directly.
        tv = (TextView) holder.findViewById(android.R.id.summary);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setMaxLines(5);
            tv.setText(Html.fromHtml(summary == null ? "" : summary, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    public MyEditTextPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditTextPreferenceX(Context context) {
        super(context);
    }


    public void overwriteSummary(String newSummary) {
        // Shows newSummary in place of the text until the next setText rebuilds it; nothing
        // happens while no text is set.
        if (newSummary == null || getText() == null) return;
        summary = (getSummary() != null) ? getSummary().toString() : "";
        summary += HtmlUtil.prefixSeparator(newSummary, !summary.isEmpty());
        if (tv != null) {
            tv.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        if (text != null) {
            // Rebuilt from getSummary rather than appended, so earlier text does not accumulate.
            summary = (getSummary() != null) ? getSummary().toString() : "";
            summary += HtmlUtil.prefixSeparator(text, !summary.isEmpty());
            if (tv != null) {
                tv.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }
}
