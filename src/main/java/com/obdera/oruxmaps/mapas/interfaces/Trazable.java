package com.obdera.oruxmaps.mapas.interfaces;

import android.location.Location;

/**
 * A route that is being followed ("trazable"): told the current position, it answers the
 * distance to the goal (m), the bearing to follow (degrees) and the estimated time to the goal.
 */
public interface Trazable {
    double distanciaMeta();

    float rumbo();

    long ete();

    void posicionActual(Location posicionActual, double velMedia, long tiempo, double distRecorrida);
}
