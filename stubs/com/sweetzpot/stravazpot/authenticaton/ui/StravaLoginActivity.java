// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: the login screen.
// Signing in to Strava cannot be done here, so the screen closes at once without a result.
package com.sweetzpot.stravazpot.authenticaton.ui;

import android.app.Activity;
import android.os.Bundle;

public class StravaLoginActivity extends Activity {
    public static final String EXTRA_LOGIN_URL = "StravaLoginActivity.EXTRA_LOGIN_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
