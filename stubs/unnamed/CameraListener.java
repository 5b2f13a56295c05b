/* Stand-in for the Mapbox Maps SDK camera change listener (renamed): told when the camera moves. */
package unnamed;

public interface CameraListener {
}
