package com.obdera.oruxmaps.actividades;

/**
 * Creation of a WMTS map source, opened from the map options dialog (MapSourceDialogs, "WMTS"
 * button). It returns no result: the caller refreshes its lists when it comes back.
 */
public class ActivityWmtsCreation2 extends MiSherlockFragmentActivity {
}
