package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.obdera.oruxmapsbeta.R;

/**
 * Shows a dialog over whatever is on screen, for code that has only the application context. The
 * "dialogo" extra chooses it: 1 asks to leave airplane mode (opening its settings); 888 lists the
 * new maps offered (extra "url"). The screen closes with the dialog.
 */
public class ActivityDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int which = getIntent().getIntExtra("dialogo", 0);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (which == 1) {
            b.setMessage(R.string.error_airplane)
                    .setPositiveButton(R.string.ok, (d, w) -> startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)))
                    .setNegativeButton(R.string.cancel, null);
        } else if (which == 888) {
            Object[] maps = (Object[]) getIntent().getSerializableExtra("url");
            String[] names = new String[maps != null ? maps.length : 0];
            for (int i = 0; i < names.length; i++) names[i] = String.valueOf(maps[i]);
            b.setItems(names, null).setPositiveButton(R.string.ok, null);
        } else {
            finish();
            return;
        }
        b.setOnDismissListener(d -> finish());
        b.show();
    }
}
