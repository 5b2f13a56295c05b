package com.obdera.oruxmaps.actividades;

public class ActivityWmtsCreation2 {
}
