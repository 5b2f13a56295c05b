package unnamed;

import okhttp3.HttpUrl;

/**
 * An http or https URL, parsed so query parameters can be added with proper encoding.
 */
public class ParsedUrl {
    public final HttpUrl url;

    public ParsedUrl(HttpUrl url) {
        this.url = url;
    }

    /** Null when the text is not a well-formed http or https URL. */
    public static ParsedUrl parse(String url) {
        HttpUrl u = HttpUrl.parse(url);
        return u == null ? null : new ParsedUrl(u);
    }

    public UrlBuilder newBuilder() {
        return new UrlBuilder(url.newBuilder());
    }

    @Override
    public String toString() {
        return url.toString();
    }

    public static class UrlBuilder {
        public final HttpUrl.Builder builder;

        public UrlBuilder(HttpUrl.Builder builder) {
            this.builder = builder;
        }

        public UrlBuilder addQueryParameter(String name, String value) {
            builder.addQueryParameter(name, value);
            return this;
        }

        public ParsedUrl build() {
            return new ParsedUrl(builder.build());
        }
    }
}
