/* Stand-in for the Mapbox Maps SDK map click listener (renamed). */
package unnamed;

public interface PlaceListener {
}
