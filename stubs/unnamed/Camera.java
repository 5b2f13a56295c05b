/* Stand-in for the Mapsforge paint Style (renamed): fill or stroke. */
package unnamed;

public enum Camera {
	FILL,
	STROKE
}
