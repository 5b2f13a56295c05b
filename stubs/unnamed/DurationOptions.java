/* Stand-in for the Mapbox Maps SDK animation options (renamed): how long a camera animation lasts. */
package unnamed;

public class DurationOptions {

	public final long duration;

	public DurationOptions(long duration) {
		this.duration = duration;
	}

	public static class Builder {

		private long duration;

		public Builder setDuration(long duration) {
			this.duration = duration;
			return this;
		}

		public DurationOptions build() {
			return new DurationOptions(duration);
		}
	}
}
