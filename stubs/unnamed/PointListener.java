/* Stand-in for the Mapbox Maps SDK map long-click listener (renamed). */
package unnamed;

public interface PointListener {
}
