package com.obdera.oruxmaps.mapas;

public class PuntoCalibracionMapa {
}
