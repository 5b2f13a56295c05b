package com.obdera.oruxmaps.geoloc;

public class Datum {
}
