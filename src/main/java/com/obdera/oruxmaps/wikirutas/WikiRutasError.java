/*
 * Error reply holding its type code and the joined server messages.
 */
package com.obdera.oruxmaps.wikirutas;

public class WikiRutasError implements WikiRutasResponse {
	public int tipo;
	public String msg;

	@Override
	public int getTipo() {
		return tipo;
	}
}
