package com.obdera.oruxmaps.mapas;

public abstract class MapDownloaderImpl {
}
