/*
 * Shows the changelog text resource, with padding, in a scroll view under an action bar titled
 * with the changelog title.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;

/** Lists the changes of each version of the app. */
public class ActivityChangelog extends MiSherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Sixteen density-independent pixels turned into pixels: at density 2.0 the padding is 32
        // px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(R.string.changelog_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        setActionBar(getString(R.string.changelog_title));
    }
}
