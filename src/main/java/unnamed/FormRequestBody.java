/*
 * Wraps an OkHttp FormBody as an HttpRequestBody. FormBuilder collects name/value pairs in the
 * order they are added, and build wraps the finished body.
 */
package unnamed;

import okhttp3.FormBody;

/**
 * A body of URL-encoded form fields (application/x-www-form-urlencoded).
 */
public class FormRequestBody extends HttpRequestBody {

    public FormRequestBody(FormBody body) {
        super(body);
    }

    public static class FormBuilder {
        public final FormBody.Builder builder = new FormBody.Builder();

        public FormBuilder() {
        }

        /**
         * Returns the builder so calls can be chained; OkHttp's FormBody.Builder does the URL
         * encoding.
         */
        public FormBuilder add(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public FormRequestBody build() {
            return new FormRequestBody(builder.build());
        }
    }
}
