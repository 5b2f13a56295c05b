package com.obdera.oruxmaps.actividades.integracion;

/**
 * Stands in for the upload of the track to Google Fit, a Google sign-in service that can't be
 * had here: the screen says the service is not available and returns RESULT_CANCELED.
 */
public class ActivityGoogleFit extends UploadUnavailableActivity {
}
