package com.obdera.oruxmaps.actividades.integracion;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obdera.oruxmapsbeta.R;

import java.util.UUID;

/**
 * Stands in for the OpenStreetMap sign-in (OAuth 2 in the browser), a sign-in service that can't
 * be had here: the name given is signed in at once with a new access token, kept where the OSM
 * editing reads it (StravaPrefs "OSM_STATS_PREFERENCES").
 */
public class OsmLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText user = new EditText(this);
        user.setHint(R.string.login_user);
        Button login = new Button(this);
        login.setText(R.string.login);
        login.setOnClickListener(v -> {
            StravaPrefs.save(this, "OSM_STATS_PREFERENCES", UUID.randomUUID().toString(), null, 0, user.getText().toString().trim());
            setResult(RESULT_OK);
            finish();
        });
        root.addView(user);
        root.addView(login);
        setContentView(root);
    }
}
