/* Stand-in for the Mapbox Maps SDK camera options (renamed): where the camera goes (centre, zoom); the inert map view does not move. */
package unnamed;

public class LoadOptions {

	public final Object center;
	public final double zoom;

	public LoadOptions(Object center, double zoom) {
		this.center = center;
		this.zoom = zoom;
	}

	public static class Builder {

		private Object center;
		private double zoom = Double.NaN;

		/** The centre point. */
		public Builder setCallback(Object center) {
			this.center = center;
			return this;
		}

		/** The zoom level. */
		public Builder setOpacity(double zoom) {
			this.zoom = zoom;
			return this;
		}

		public LoadOptions build() {
			return new LoadOptions(center, zoom);
		}
	}
}
