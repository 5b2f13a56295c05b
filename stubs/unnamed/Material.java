/* Stand-in for the Mapsforge paint Join (renamed): the corner of a stroked line. */
package unnamed;

public enum Material {
	BEVEL,
	MITER,
	ROUND
}
