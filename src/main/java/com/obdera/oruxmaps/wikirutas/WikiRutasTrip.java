/*
 * Successful upload reply: the track id and the link to view it.
 */
package com.obdera.oruxmaps.wikirutas;

public class WikiRutasTrip implements WikiRutasResponse {

	public String id;
	public int tipo;
	public String url_show; 
	
	@Override
	public int getTipo() {
		return tipo;
	}
	
}
