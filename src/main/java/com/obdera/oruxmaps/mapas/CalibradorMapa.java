package com.obdera.oruxmaps.mapas;

public class CalibradorMapa {
}
