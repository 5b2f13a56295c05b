/* Stand-in for the Mapsforge paint Align (renamed): text alignment. */
package unnamed;

public enum Alignment {
	CENTER,
	LEFT,
	RIGHT
}
