package com.obdera.oruxmaps.actividades;

public class ActivityWmsCreation2 {
}
