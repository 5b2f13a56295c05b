package com.obdera.oruxmaps.geoloc;

public class ProjectionAdmin {
}
