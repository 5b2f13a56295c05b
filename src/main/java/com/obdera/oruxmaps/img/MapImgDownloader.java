package com.obdera.oruxmaps.img;

public class MapImgDownloader {
}
