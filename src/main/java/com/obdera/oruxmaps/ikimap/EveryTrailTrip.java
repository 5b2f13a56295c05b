package com.obdera.oruxmaps.ikimap;

/**
 * Answer to a trip upload: the new trip's id, or the server's error text.
 */
public class EveryTrailTrip implements EveryTrailResponse {
	public boolean ok;
	public String id;
	public String error;

	@Override
	public int getTipo() {
		return ET_TRIPCREATION;
	}
}
