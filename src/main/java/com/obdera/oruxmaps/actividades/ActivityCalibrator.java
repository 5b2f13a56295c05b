package com.obdera.oruxmaps.actividades;

/**
 * Screen to calibrate an image as a map, opened from the map options dialog
 * (MapSourceDialogs, "image" button). It returns no result: the caller refreshes its lists when
 * it comes back.
 */
public class ActivityCalibrator extends MiSherlockFragmentActivity {
}
