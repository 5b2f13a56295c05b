package com.obdera.oruxmaps.actividades;

/**
 * A step of the storage migration as the result dialog shows it: what it moves and, if it
 * failed, why.
 */
public interface MigrationResult {
    String getDescription();

    String getError();
}
