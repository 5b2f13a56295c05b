/*
 * Pairs a language prefix with the showcase URL to use for that language.
 */
package com.obdera.oruxmaps.modelo;

public class Url {
    public String lang;
    public String url;
}
