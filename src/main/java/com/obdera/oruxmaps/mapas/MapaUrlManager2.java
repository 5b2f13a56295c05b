package com.obdera.oruxmaps.mapas;

public class MapaUrlManager2 {

    public static class MAP_TYPE {
    }

    public static class Wms {
    }
}
