package com.obdera.oruxmaps.misviews.interfaces;

/**
 * A source of dashboard values (position, track logger, route tracker, heart monitor): for a
 * property number it gives the value text, its integer part, its decimals, its unit and its
 * description.
 */
public interface Observable {

	String dameValor(int propiedad);

	String dameValorPelon(int propiedad);

	String dameValorDecimales(int propiedad);

	String dameUnidades(int propiedad);

	String dameDescr(int propiedad);
}
