package com.obdera.oruxmaps.mapas;

public class MapDownloaderOsm {

    public static class MapDownloaderOsmDirector {

        public static class MyMapTileProvider {
        }
    }
}
