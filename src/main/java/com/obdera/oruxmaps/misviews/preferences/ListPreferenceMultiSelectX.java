/*
 * Lets the user tick several entries of a list preference and stores the chosen entry values as
 * one string joined by SEPARATOR. A boolean array with one flag per entry is the shared state. It
 * is rebuilt from the stored string before the dialog opens and whenever a value is set. The
 * dialog ticks it directly, and it is read back when the dialog closes with a positive result. The
 * summary row shows the preference's own summary followed by the labels of the ticked entries,
 * rendered as HTML.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.HtmlUtil;
import androidx.preference.PreferenceViewHolder;

public class ListPreferenceMultiSelectX extends ListPreference {


    /**
     * Used to join stored values and also as the split pattern when reading them back, so entry
     * values must not contain it.
     */
    public static final String SEPARATOR = " , ";
    private String summary;
    private TextView tv;

    /**
     * One flag per entry, index-aligned with getEntries and getEntryValues; the dialog writes into
     * this same array.
     */
    private boolean[] mClickedDialogEntryIndices;

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Resizing clears all flags; they are refilled from the stored value on the next setValue
        // or the next time the dialog opens.
        mClickedDialogEntryIndices = new boolean[entries.length];
    }


    /**
     * Creates the preference.
     *
     * @param context The context of the preference.
     * @param attrs   The attributes of the XML tag that is inflating the preference.
     */
    public ListPreferenceMultiSelectX(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Entries may be absent at inflation, which gives an empty array until setEntries runs.
        mClickedDialogEntryIndices = new boolean[getEntries() != null ? getEntries().length : 0];
    }

    public ListPreferenceMultiSelectX(Context context) {
        this(context, null);
    }

    /**
     * Null and empty stored text both mean nothing is selected; "a , c" splits into "a" and "c".
     */
    private static String[] parseStoredValue(CharSequence val) {
        if (val == null)
            return null;

        if ("".equals(val.toString()))
            return null;

        return ((String) val).split(SEPARATOR);
    }

    private void restoreCheckedEntries() {
        CharSequence[] entryValues = getEntryValues();
        String[] vals = parseStoredValue(getValue());
        // Clearing first drops flags toggled in a cancelled dialog and flags for values that are
        // no longer stored.
        Arrays.fill(mClickedDialogEntryIndices, false);
        if (vals != null) {
            for (String val : vals) {
                // Each piece is trimmed and matched against the entry values; a piece with no
                // match is ignored, and the first matching entry wins.
                String v = val.trim();
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    if (entry.equals(v)) {
                        mClickedDialogEntryIndices[i] = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The view is kept so later setValue calls can update the text without a rebind.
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
        super.setValue(value);
        // restore selected entries and update summary
        if (value != null) {
            restoreCheckedEntries();
            // Starts from getSummary each time. The composed text is written only to the field and
            // the view, never through setSummary, so repeated calls do not pile up labels.
            summary = (getSummary() != null) ? getSummary().toString() : "";
            CharSequence[] values = getEntries();
            // Labels, not stored values, go into the summary, joined by plain commas.
            String shitemsSelected = IntStream.range(0, mClickedDialogEntryIndices.length)
                    .filter(i -> mClickedDialogEntryIndices[i])
                    .mapToObj(i -> values[i].toString())
                    .collect(Collectors.joining(","));
            summary += HtmlUtil.prefixSeparator(shitemsSelected, !summary.isEmpty());
            if (tv != null) {
                tv.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    public static class CustomDialog extends androidx.preference.PreferenceDialogFragmentCompat {


        @Override
        public void onDialogClosed(boolean positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof ListPreferenceMultiSelectX) {
                ListPreferenceMultiSelectX listPreference = (ListPreferenceMultiSelectX) preference;
                CharSequence[] entryValues = listPreference.getEntryValues();
                // A negative close stores nothing; the toggled flags are reset the next time they
                // are restored.
                if (positiveResult && entryValues != null) {
                    StringBuilder value = new StringBuilder();
                    for (int i = 0; i < entryValues.length; i++) {
                        if (listPreference.mClickedDialogEntryIndices[i]) {
                            value.append(entryValues[i]).append(SEPARATOR);
                        }
                    }

                    String val = value.toString();
                    if (!val.isEmpty()) {
                        // Drops the trailing separator: with values "a", "b", "c" and a and c
                        // ticked, "a , c , " becomes "a , c". With nothing ticked the value stays
                        // empty, which parses as no selection.
                        val = val.substring(0, val.length() - SEPARATOR.length());
                    }
                    // The listener receives the final string, without the trailing separator.
                    if (listPreference.callChangeListener(val)) {
                        listPreference.setValue(val);
                    }
                }
            }
        }

        @Override
        public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            DialogPreference preference = getPreference();
            if (preference instanceof ListPreferenceMultiSelectX) {
                ListPreferenceMultiSelectX listPreference = (ListPreferenceMultiSelectX) preference;

                CharSequence[] entries = listPreference.getEntries();
                CharSequence[] entryValues = listPreference.getEntryValues();

                // A length mismatch would misalign flags and labels, so this throws instead of
                // building the dialog.
                if (entries == null || entryValues == null || entries.length != entryValues.length) {
                    throw new IllegalStateException(
                            "ListPreference requires an entries array and an entryValues array which are both the same length");
                }
                // Reloads the flags from the stored value so the dialog shows what is saved, not
                // leftovers from an earlier cancelled dialog.
                listPreference.restoreCheckedEntries();
                // The same array seeds the initial ticks and is updated on each toggle; the stored
                // value is untouched until a positive close.
                builder.setMultiChoiceItems(entries, listPreference.mClickedDialogEntryIndices, (dialog, which, val) -> listPreference.mClickedDialogEntryIndices[which] = val);
            }
        }

    }
}
