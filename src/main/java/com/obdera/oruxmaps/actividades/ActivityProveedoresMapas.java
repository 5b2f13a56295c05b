package com.obdera.oruxmaps.actividades;

/**
 * Screen of the map providers, opened from the map options dialog (MapSourceDialogs, "other"
 * button). It returns no result: the caller refreshes its lists when it comes back.
 */
public class ActivityProveedoresMapas extends MiSherlockFragmentActivity {
}
