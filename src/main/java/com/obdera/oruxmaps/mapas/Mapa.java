package com.obdera.oruxmaps.mapas;

public class Mapa {
}
