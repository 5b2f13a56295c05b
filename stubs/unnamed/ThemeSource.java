/* Stand-in for the Mapsforge internal render theme (renamed): the theme a vector map is drawn with. */
package unnamed;

public enum ThemeSource {
	DEFAULT
}
