/* Stand-in for the Mapbox Maps SDK style source (renamed): a source of the style by id, its type/tile size and URL. */
package unnamed;

public class SourceSpec {

	public final String id;
	public final int type;
	public String url;

	public SourceSpec(Builder builder) {
		this.id = builder.id;
		this.type = builder.type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public static class Builder {

		private final String id;
		private int type;

		public Builder(String id) {
			this.id = id;
		}

		public Builder setType(int type) {
			this.type = type;
			return this;
		}
	}
}
