/*
 * Assembles an OkHttp multipart body: parts are added through MultipartBuilder, and build wraps
 * the result as an HttpRequestBody.
 */
package unnamed;

import okhttp3.MediaType;
import okhttp3.MultipartBody;

/**
 * A multipart body of form fields and files.
 */
public class MultipartRequestBody extends HttpRequestBody {
    /** multipart/form-data */
    public static final MediaType FORM = MultipartBody.FORM;

    public MultipartRequestBody(MultipartBody body) {
        super(body);
    }

    public static class MultipartBuilder {
        public final MultipartBody.Builder builder = new MultipartBody.Builder();

        public MultipartBuilder() {
        }

        /**
         * Without this call OkHttp uses multipart/mixed; pass FORM for form uploads.
         */
        public MultipartBuilder setType(MediaType type) {
            builder.setType(type);
            return this;
        }

        public MultipartBuilder addFormField(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        public MultipartBuilder addFilePart(String name, String fileName, HttpRequestBody body) {
            // fileName sets the part's filename in its Content-Disposition header.
            builder.addFormDataPart(name, fileName, body.body);
            return this;
        }

        /**
         * OkHttp throws IllegalStateException when no part was added.
         */
        public MultipartRequestBody build() {
            return new MultipartRequestBody(builder.build());
        }
    }
}
