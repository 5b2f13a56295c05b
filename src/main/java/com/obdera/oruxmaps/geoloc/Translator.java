package com.obdera.oruxmaps.geoloc;

public class Translator {
}
