package com.obdera.oruxmaps.mapas;

/**
 * Something attached to a waypoint: a picture, audio or video file (data is its path) or a text
 * (data is the text). The kind is stored by its position in TIPO, so new kinds go at the end.
 */
public class WaypointExtension {

	public enum TIPO {
		IMAGEN, AUDIO, VIDEO, TEXTO
	}

	public final TIPO tipo;
	private final String data;
	private final int subtipo;

	public WaypointExtension(TIPO tipo, String data, int subtipo) {
		this.tipo = tipo;
		this.data = data;
		this.subtipo = subtipo;
	}

	public String getData() {
		return data;
	}

	public int getSubtipo() {
		return subtipo;
	}
}
