package com.obdera.oruxmaps.ikimap;

/**
 * A parsed answer of the Ikimap (EveryTrail-style) API.
 */
public interface EveryTrailResponse {
	int ET_TRIPCREATION = 3;
	int ET_USERLOGIN = 5;

	int getTipo();
}
