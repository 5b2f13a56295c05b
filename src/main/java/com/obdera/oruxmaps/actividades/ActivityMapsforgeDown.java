package com.obdera.oruxmaps.actividades;

public class ActivityMapsforgeDown {
}
