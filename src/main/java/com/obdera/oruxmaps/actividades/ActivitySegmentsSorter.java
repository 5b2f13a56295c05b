/*
 * Takes the track out of the application's extra store on creation, copies its segments into a
 * working list and shows that list numbered in a plain list view. Each tap changes only the
 * working list and redraws it. The track itself is rewritten only on accept, and only when
 * something moved; it is then put back under the same extra key for the caller.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.PolylineShape;
import unnamed.Track;

/**
 * Reorders the segments of the track handed over as "escalator_track" through the application:
 * tapping a segment moves it one place up. Accepting returns the track the same way with
 * RESULT_OK and mustResetSegments set when the order changed; going back returns RESULT_CANCELED.
 */
public class ActivitySegmentsSorter extends MiSherlockFragmentActivity {
    private static final int MENU_OK = 1;

    private Track track;
    /**
     * Working copy of the segment order. Taps reorder this list, not the track, until accept
     * copies it over.
     */
    private final List<PolylineShape> order = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Set by any move, even one that later taps undo. It decides both whether the track's segments
     * are replaced and the mustResetSegments flag.
     */
    private boolean changed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        track = (Track) Aplicacion.instance.removeExtra("escalator_track");
        // With no track handed over, the screen closes at once as cancelled, and the return skips
        // building the list.
        if (track == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        order.addAll(track.getSegments());
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> moveUp(position));
        setContentView(list);
        refresh();
    }

    private void moveUp(int position) {
        // Position 0 has nowhere to go up, and out-of-range positions are ignored. For example,
        // with segments A,B,C, tapping position 2 removes C and inserts it at 1, giving A,C,B.
        if (position <= 0 || position >= order.size()) return;
        PolylineShape s = order.remove(position);
        order.add(position - 1, s);
        changed = true;
        refresh();
    }

    private void refresh() {
        adapter.clear();
        for (int i = 0; i < order.size(); i++) {
            String name = order.get(i).name;
            // Rows are numbered from 1 by their current place; a segment with a null name shows as
            // the number alone, e.g. "2. ".
            adapter.add((i + 1) + ". " + (name != null ? name : ""));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_OK, Menu.NONE, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_OK) {
            // A copy is handed to the track, so the track does not share the working list.
            if (changed) track.setSegments(new ArrayList<>(order));
            Aplicacion.instance.putExtra("escalator_track", track);
            Intent data = new Intent();
            data.putExtra("mustResetSegments", changed);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
