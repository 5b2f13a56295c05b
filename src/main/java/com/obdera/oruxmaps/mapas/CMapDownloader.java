package com.obdera.oruxmaps.mapas;

public class CMapDownloader {

    public static class RmapFile {
    }
}
