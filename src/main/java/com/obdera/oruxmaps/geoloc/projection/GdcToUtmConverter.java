package com.obdera.oruxmaps.geoloc.projection;

public class GdcToUtmConverter {
}
