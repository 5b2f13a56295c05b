package com.obdera.oruxmaps.actividades;

import android.os.Bundle;

import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

import unnamed.MapSource;

/**
 * Screen that builds a composite map from layers of other maps. This base sets up the screen
 * (layer pickers, selected layers, name, save and clear buttons); the subclass fills the pickers
 * (initViews), keeps the selection and builds and saves the composite.
 */
public abstract class ActivityCompositeCreation extends MiSherlockFragmentActivity {

    /** Overlay maps offered after the own online maps. */
    public final ArrayList<MapSource> overlaySources = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composite_creation);
        findViewById(R.id.bt_save).setOnClickListener(v -> onSaveClicked());
        findViewById(R.id.bt_clear).setOnClickListener(v -> onClearClicked());
        initViews();
        refreshSelection();
    }

    public abstract void initViews();

    public abstract MapSource buildComposite();

    public abstract void onClearClicked();

    public abstract void onSaveClicked();

    /** The save button is enabled while a composite can be built. */
    public void refreshSelection() {
        findViewById(R.id.bt_save).setEnabled(buildComposite() != null);
    }
}
