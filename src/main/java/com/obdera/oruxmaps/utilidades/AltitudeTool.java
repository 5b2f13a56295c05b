package com.obdera.oruxmaps.utilidades;

/**
 * Altitude look-up: the online services a height can be asked to.
 */
public class AltitudeTool {

	public enum SERVICE {
		MAPQUEST
	}
}
