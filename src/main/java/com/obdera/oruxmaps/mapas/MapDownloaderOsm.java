/*
 * Wraps one old-format Mapsforge MapDatabase per map. setMapFile opens the file and returns the
 * result of openFile, getMapDatabase gives callers that same database to read, and destroy closes
 * it.
 */
package com.obdera.oruxmaps.mapas;

import org.mapsforge_old.android.maps.MapDatabase;
import org.mapsforge_old.android.maps.MapViewMode;

/**
 * Mapsforge maps of the older (0.2) format.
 */
public class MapDownloaderOsm {

    public static class MapDownloaderOsmDirector {

        /** Holds the open map file of one map. */
        public static class MyMapTileProvider {
            public final MapViewMode mode;
            private final MapDatabase mapDatabase = new MapDatabase();

            public MyMapTileProvider(MapViewMode mode) {
                this.mode = mode;
            }

            public boolean setMapFile(String path) {
                return mapDatabase.openFile(path);
            }

            public MapDatabase getMapDatabase() {
                return mapDatabase;
            }

            public void destroy() {
                mapDatabase.closeFile();
            }
        }

        /**
         * owner is not used, and each call builds a new provider holding the given view mode.
         */
        public static MyMapTileProvider getMapDownloaderOsmDirector(Object owner, MapViewMode mode) {
            return new MyMapTileProvider(mode);
        }
    }
}
