package unnamed;

import java.time.Instant;
import java.util.Map;

/** An OpenStreetMap element (node, way or relation) as read from or sent to the OSM API. */
public interface Entity {

	enum Type {
		NODE, WAY, RELATION
	}

	long getId();

	int getVersion();

	Instant getTimestamp();

	Owner getOwner();

	/** The element's tags. */
	Map getAttributes();

	/** Changed locally, not yet uploaded. */
	boolean isFlagged();

	/** Made locally, without an id from the server yet. */
	boolean isTransient();

	/** Not deleted. */
	boolean isValid();
}
