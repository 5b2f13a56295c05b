/*
 * Holds a segment's OSM tags and access values as a bean that Gson maps to and from JSON. The enum
 * constant names serve both as the stored tag values and, with underscores turned into spaces, as
 * display names. The getters for the three tags fall back to unclassified, so a null read from
 * JSON never reaches callers. SurfaceType folds the surface tags into seven colour classes for
 * display.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The OSM tags of a track segment (highway, surface, tracktype and the oneway, foot and bicycle
 * access values). The access values are 1 for yes, -1 for no and 0 when unknown. Stored as JSON
 * in the segment's segstate column and in the GPX extension TRACKSEGSTATE.
 */
public class SegmentState {

    /**
     * Gson writes the constant names as they are, so renaming a constant changes the JSON written
     * and stops older stored values from matching it.
     */
    public enum HighwayTag {
        unclassified, motorway, trunk, primary, secondary, tertiary, residential, living_street, service,
        track, path, footway, cycleway, bridleway, steps, pedestrian;

        /**
         * The names come in the same order as values(), so a position in the list maps back
         * through values()[i].
         */
        public String[] getDisplayNames() {
            return displayNames(values());
        }
    }

    public enum SurfaceTag {
        unclassified, paved, asphalt, concrete, paving_stones, sett, cobblestone, unpaved, compacted,
        fine_gravel, gravel, pebblestone, ground, dirt, earth, grass, mud, sand, rock, wood;

        public String[] getDisplayNames() {
            return displayNames(values());
        }
    }

    public enum TrackTypeTag {
        unclassified, grade1, grade2, grade3, grade4, grade5;

        public String[] getDisplayNames() {
            return displayNames(values());
        }
    }

    /**
     * Surface classes for the legend and the colouring of segments by surface.
     */
    public enum SurfaceType {
        UNKNOWN("unknown", 0xFF9E9E9E),
        PAVED("paved", 0xFF1E88E5),
        COMPACTED("compacted", 0xFF43A047),
        GRAVEL("gravel", 0xFFFDD835),
        GROUND("ground", 0xFF8D6E63),
        SOFT("grass, sand, mud", 0xFFFB8C00),
        ROCK("rock", 0xFFE53935);

        public final String label;
        public final int color;

        SurfaceType(String label, int color) {
            this.label = label;
            this.color = color;
        }

        /**
         * wood counts as PAVED and unpaved counts as GROUND. unclassified, like null, ends in
         * UNKNOWN through the default branch.
         */
        public static SurfaceType of(SurfaceTag tag) {
            if (tag == null) return UNKNOWN;
            switch (tag) {
                case paved: case asphalt: case concrete: case paving_stones: case sett: case cobblestone: case wood:
                    return PAVED;
                case compacted: case fine_gravel:
                    return COMPACTED;
                case gravel: case pebblestone:
                    return GRAVEL;
                case unpaved: case ground: case dirt: case earth:
                    return GROUND;
                case grass: case mud: case sand:
                    return SOFT;
                case rock:
                    return ROCK;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Only the underscores change and the case stays, so fine_gravel becomes "fine gravel" and
     * living_street becomes "living street".
     */
    private static String[] displayNames(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name().replace('_', ' ');
        }
        return names;
    }

    /**
     * one holds the oneway value. The field names are the JSON keys Gson writes, so renaming any
     * field changes the stored format.
     */
    private int one;
    private int foot;
    private int bike;
    /**
     * These defaults hold for new objects and for JSON that lacks the key. JSON holding an
     * explicit null still leaves the field null, which is why the getters check for null.
     */
    private HighwayTag highway = HighwayTag.unclassified;
    private SurfaceTag surface = SurfaceTag.unclassified;
    private TrackTypeTag trackType = TrackTypeTag.unclassified;

    public SegmentState() {
    }

    public int getOne() {
        return one;
    }

    public void setOne(int one) {
        this.one = one;
    }

    public int getFoot() {
        return foot;
    }

    public void setFoot(int foot) {
        this.foot = foot;
    }

    public int getBike() {
        return bike;
    }

    public void setBike(int bike) {
        this.bike = bike;
    }

    public HighwayTag getHighway() {
        return highway == null ? HighwayTag.unclassified : highway;
    }

    public void setHighway(HighwayTag highway) {
        this.highway = highway;
    }

    public SurfaceTag getSurface() {
        return surface == null ? SurfaceTag.unclassified : surface;
    }

    public void setSurface(SurfaceTag surface) {
        this.surface = surface;
    }

    public TrackTypeTag getTrackType() {
        return trackType == null ? TrackTypeTag.unclassified : trackType;
    }

    public void setTrackType(TrackTypeTag trackType) {
        this.trackType = trackType;
    }

    public static String serialize(SegmentState state) {
        // The int access values are written even when they are 0 (unknown).
        return new Gson().toJson(state);
    }

    /**
     * Null when the text is not a stored state.
     */
    public static SegmentState parse(String json) {
        // Malformed text or a type mismatch throws inside Gson, and that is mapped to null.
        try {
            return new Gson().fromJson(json, SegmentState.class);
        } catch (Exception e) {
            return null;
        }
    }
}
