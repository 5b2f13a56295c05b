package com.obdera.oruxmaps.mapas;

public class MapDownloaderFactory2 {
}
