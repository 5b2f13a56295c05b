package com.obdera.oruxmaps.utilidades;

public class WMStool {
}
