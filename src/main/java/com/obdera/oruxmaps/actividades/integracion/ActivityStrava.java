package com.obdera.oruxmaps.actividades.integracion;

/**
 * Track upload to an online service (extras: track_id and the service's own). Not connected in
 * this build; see UploadUnavailableActivity.
 */
public class ActivityStrava extends UploadUnavailableActivity {
}
