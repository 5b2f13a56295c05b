/*
 * Creates Gson-backed JSON stream readers and writers. Every reader overload ends in
 * createReader(Reader), which wraps a JsonReader. Byte streams given no charset, or a null one,
 * are decoded as UTF-8; writers encode with the charset they receive.
 */
package unnamed;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class JsonStreamFormat extends StreamFormat {

	@Override
	public StreamWriter createWriter(OutputStream outputStream, Charset charset) {
		Writer writer = new OutputStreamWriter(outputStream, charset);
		return newWriter(writer);
	}

	@Override
	public StreamReader createReader(InputStream inputStream) {
		return createReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
	}

	@Override
	public StreamReader createReader(InputStream inputStream, Charset charset) {
		// A null charset falls back to the UTF-8 overload instead of reaching InputStreamReader.
		if (charset == null) {
			return createReader(inputStream);
		}
		return createReader(new InputStreamReader(inputStream, charset));
	}

	@Override
	public StreamReader createReader(Reader reader) {
		return new JsonStreamReader(this, new JsonReader(reader));
	}

	@Override
	public StreamReader createReader(String string) {
		return createReader(new StringReader(string));
	}

	public StreamWriter newWriter(Writer writer) {
		// Shared by createWriter, which wraps the byte stream in an encoding Writer first.
		return new JsonStreamWriter(this, new JsonWriter(writer));
	}

}
