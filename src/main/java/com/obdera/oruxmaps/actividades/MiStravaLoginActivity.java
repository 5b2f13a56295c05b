/*
 * Subclasses the library's Strava login activity unchanged, adding no members of its own.
 */
package com.obdera.oruxmaps.actividades;

import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;

public class MiStravaLoginActivity extends StravaLoginActivity {
}
