package com.obdera.oruxmaps.mapas.interfaces;

public interface Reseteable {
}
