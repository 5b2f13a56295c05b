package com.obdera.oruxmaps.ikimap;

/**
 * Answer to a login: the user's token, or the server's error text.
 */
public class EveryTrailUser implements EveryTrailResponse {
	public boolean ok;
	public String token;
	public String error;

	@Override
	public int getTipo() {
		return ET_USERLOGIN;
	}
}
