/*
 * Pairs a format with a Gson JsonWriter. flush and close pass straight through to that writer, so
 * any IOException it throws reaches the caller.
 */
package unnamed;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A JSON {@link StreamWriter} over a Gson JsonWriter.
 */
public class JsonStreamWriter extends StreamWriter {
    public final JsonStreamFormat format;
    public final JsonWriter writer;

    public JsonStreamWriter(JsonStreamFormat format, JsonWriter writer) {
        this.format = format;
        this.writer = writer;
    }

    @Override
    public StreamFormat getFormat() {
        return format;
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
