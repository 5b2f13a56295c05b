/* Stand-in for the Mapbox Maps SDK location indicator listener (renamed): told of the position of the location puck. */
package unnamed;

public interface GpsListener {
}
