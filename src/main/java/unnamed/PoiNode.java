/*
 * Carries one point of a POI file with its position, category and tag list, and reads names out of
 * the tags. Both name getters go through the private tag lookup, which scans the list in order.
 * Equality and hashing use only id, so two nodes with the same id count as one in sets and maps
 * even when their other fields differ.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

/**
 * A point of interest of a Mapsforge POI file: position, category and tags (name, name:xx...).
 */
public class PoiNode {

    private final long id;
    private final double latitude;
    private final double longitude;
    private final EventPayload category;
    private final List<Attribute> tags;

    public PoiNode(long id, double latitude, double longitude, EventPayload category, List<Attribute> tags) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.category = category;
        this.tags = tags;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public EventPayload getCategory() {
        return category;
    }

    public List<Attribute> getTags() {
        return tags;
    }

    /**
     * Returns the value of the first tag whose name equals key; a null tag list or no match gives
     * null.
     */
    private String tag(String key) {
        if (tags != null) {
            for (Attribute a : tags) {
                if (key.equals(a.name)) return a.value;
            }
        }
        return null;
    }

    public String getName() {
        return tag("name");
    }

    /** The name in the language ("name:xx"), else the plain name. */
    public String getLocalizedName(String language) {
        // With language "de" this looks up "name:de"; a null language or a missing localized tag
        // falls back to "name".
        String n = language == null ? null : tag("name:" + language);
        return n != null ? n : getName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PoiNode && ((PoiNode) o).id == id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
