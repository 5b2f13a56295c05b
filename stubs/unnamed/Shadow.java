/* Stand-in for the Mapsforge paint Cap (renamed): the end of a stroked line. */
package unnamed;

public enum Shadow {
	BUTT,
	ROUND,
	SQUARE
}
