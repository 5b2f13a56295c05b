/*
 * Shows the same tree in selector mode as a borderless dialog sized to 80% of the screen width and
 * 70% of its height, with its own plus, help, cancel and reset views instead of the action bar
 * menu. Picking a node returns its path through returnSelection.
 */
package com.obdera.oruxmaps.actividades;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

public class ActivityTreeDialog extends ActivityTree {

    private void onAddClick(View v) {
        showAddFolderDialog(null);
    }

    private void onHelpClick(View v) {
        showHelp();
    }


    public void onClickCancel(View v) {
        // 0 is RESULT_CANCELED and -1 is RESULT_OK; reset finishes with RESULT_OK but no data,
        // unlike a node pick, which carries "path".
        setResult(0);
        finish();
    }

    public void onClickReset(View v) {
        setResult(-1);
        finish();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before any menu can open, so showNodeMenu here always hides rename and delete.
        selectorMode = true;
        // dialog customizations
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, Aplicacion.instance.config.dialogTheme);
        setContentView(R.layout.activity_tree_dialog);
        setTitle(null);

        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // set dialog to 80 % of screen width x 70% height
        final View pop = findViewById(R.id.main);
        // On a 1080 × 2340 screen this gives 864 × 1638 px.
        final int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80f);
        final int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.70f);

        // The cast requires the main view's layout params to be FrameLayout params.
        FrameLayout.LayoutParams pops = (FrameLayout.LayoutParams) pop
                .getLayoutParams();
        pops.height = height;
        pops.width = width;
        pop.setLayoutParams(pops);
        findViewById(R.id.bt_plus).setOnClickListener(this::onAddClick);
        findViewById(R.id.bt_help).setOnClickListener(this::onHelpClick);

        setupTree();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
