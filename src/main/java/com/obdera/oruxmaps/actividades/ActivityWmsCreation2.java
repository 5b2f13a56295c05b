package com.obdera.oruxmaps.actividades;

/**
 * Creation of a WMS map source (the WMS creation screen).
 */
public class ActivityWmsCreation2 extends ActivityWmsCreation {
}
