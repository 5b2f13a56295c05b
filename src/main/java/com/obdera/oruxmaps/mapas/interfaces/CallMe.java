package com.obdera.oruxmaps.mapas.interfaces;

public class CallMe {
}
