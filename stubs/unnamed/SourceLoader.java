/*
 * Stand-in for Glide's ModelLoader (renamed): says whether it handles a model and builds the load
 * data (source key and fetcher) for it. Loaders implement one of the two namings; the other
 * delegates to it.
 */
package unnamed;

public interface SourceLoader {

	default boolean handles(Object model) {
		return accepts(model);
	}

	default boolean accepts(Object model) {
		return handles(model);
	}

	default LoadRequest buildLoadDataFromObject(Object model, int width, int height, DecodeOptions2 options) {
		return load(model, width, height, options);
	}

	default Request load(Object model, int width, int height, DecodeOptions2 options) {
		LoadRequest r = buildLoadDataFromObject(model, width, height, options);
		return r == null || r instanceof Request ? (Request) r : new Request(r.sourceKey, r.fetcher);
	}

	/** The key of the loaded data and the fetcher that gets it. */
	class LoadRequest {
		public final Object sourceKey;
		public final Object fetcher;

		public LoadRequest(Object sourceKey, Object fetcher) {
			this.sourceKey = sourceKey;
			this.fetcher = fetcher;
		}
	}

	class Request extends LoadRequest {
		public Request(Object sourceKey, Object fetcher) {
			super(sourceKey, fetcher);
		}
	}
}
