/*
 * Pairs a format with a Gson JsonReader. getFormat returns that format, and close closes the
 * underlying reader.
 */
package unnamed;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * A JSON {@link StreamReader} over a Gson JsonReader.
 */
public class JsonStreamReader extends StreamReader {
    public final JsonStreamFormat format;
    public final JsonReader reader;

    public JsonStreamReader(JsonStreamFormat format, JsonReader reader) {
        this.format = format;
        this.reader = reader;
    }

    @Override
    public StreamFormat getFormat() {
        return format;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
