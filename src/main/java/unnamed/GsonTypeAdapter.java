/*
 * Converts an ApiModel to and from a bare JSON string holding its token; a null model is written
 * and read as JSON null.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes an {@link ApiModel} as its plain token string.
 */
public class GsonTypeAdapter extends TypeAdapter<ApiModel> {

    public GsonTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, ApiModel value) throws IOException {
        if (value == null) out.nullValue();
        else out.value(value.token);
    }

    @Override
    public ApiModel read(JsonReader in) throws IOException {
        // A null token must be consumed with nextNull here, since nextString would throw on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return new ApiModel(in.nextString());
    }
}
