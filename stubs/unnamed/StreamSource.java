/* Stand-in for the Mapsforge map file (renamed): the stream a vector map is read from. */
package unnamed;

import java.io.InputStream;

public class StreamSource {

	public final InputStream stream;

	public StreamSource(InputStream stream) {
		this.stream = stream;
	}
}
