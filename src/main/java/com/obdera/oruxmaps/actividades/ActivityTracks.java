package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.Track;
import unnamed.TrackDbHelper;

/**
 * The stored tracks, one row a track (the main screen's tracks entry, and the older ActivityMenuPpal
 * and ActivityMap). A tap returns the track with result code 363 ("track" extra), a long tap returns
 * it as a route with 364 ("route" extra); the callers load it on the map.
 */
public class ActivityTracks extends MiSherlockFragmentActivity {

    private final List<Track> tracks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        ArrayList<String> names = new ArrayList<>();
        for (Object o : TrackDbHelper.loadAllTracks(false, false)) {
            Track t = (Track) o;
            tracks.add(t);
            names.add(t.getBaseName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> choose(363, "track", position));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            choose(364, "route", position);
            return true;
        });
    }

    private void choose(int resultCode, String extra, int position) {
        setResult(resultCode, new Intent().putExtra(extra, tracks.get(position).trackId));
        finish();
    }
}
