/*
 * Common reply type; getTipo gives ET_TRIPCREATION or ET_ERROR.
 */
package com.obdera.oruxmaps.wikirutas;

public interface WikiRutasResponse {
	public static final int ET_TRIPCREATION=1; 
	public static final int ET_ERROR=6;
	public int getTipo();
}
