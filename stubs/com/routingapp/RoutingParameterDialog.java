// Stand-in for the BRouter routing-app library: RoutingParameterDialog, the screen that edits a
// profile's parameters (extras PROFILE, PATH, PROFILE_HASH, PARAMS, PARAMS_VALUES). Inert: it shows
// nothing and closes at once without a result.
package com.routingapp;

import android.app.Activity;
import android.os.Bundle;

public class RoutingParameterDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
