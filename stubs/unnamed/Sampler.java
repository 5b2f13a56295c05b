/* Stand-in for the Mapsforge FontFamily (renamed): the font family of a text paint. */
package unnamed;

public enum Sampler {
	DEFAULT,
	MONOSPACE,
	SANS_SERIF,
	SERIF
}
