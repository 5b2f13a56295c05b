/*
 * Parses a whitespace-separated list of key=value tags into a SegmentState. The highway, surface
 * and tracktype tags become enum values, and oneway, foot and bicycle become access levels of 1,
 * -1 or 0. Only these six keys are kept, and the pairs that were used are also joined into a
 * readable description.
 */
package unnamed;

/**
 * A segment state read from a routing service's way tags ("highway=track surface=gravel
 * oneway=yes ..."), as BRouter writes them in its messages.
 */
public class StyleHolder extends SegmentState {

    private String description = "";

    public static StyleHolder fromTags(String tags) {
        StyleHolder holder = new StyleHolder();
        StringBuilder desc = new StringBuilder();
        for (String pair : tags.trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            // This skips tokens with no '=' or with an empty key, such as "=x"; empty input trims
            // to one empty token, which is skipped here too.
            if (eq <= 0) continue;
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            switch (key) {
                case "highway":
                    // Enum names must match exactly: "highway=foo" or a different case falls back
                    // to unclassified.
                    holder.setHighway(enumValue(SegmentState.HighwayTag.class, value, SegmentState.HighwayTag.unclassified));
                    break;
                case "surface":
                    holder.setSurface(enumValue(SegmentState.SurfaceTag.class, value, SegmentState.SurfaceTag.unclassified));
                    break;
                case "tracktype":
                    holder.setTrackType(enumValue(SegmentState.TrackTypeTag.class, value, SegmentState.TrackTypeTag.unclassified));
                    break;
                case "oneway":
                    holder.setOne(access(value));
                    break;
                case "foot":
                    holder.setFoot(access(value));
                    break;
                case "bicycle":
                    holder.setBike(access(value));
                    break;
                default:
                    // An unknown key leaves both the state and the description unchanged.
                    continue;
            }
            // For example, "highway=track foo=bar surface=gravel" gives "highway=track,
            // surface=gravel".
            if (desc.length() > 0) desc.append(", ");
            desc.append(key).append('=').append(value);
        }
        holder.description = desc.toString();
        return holder;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * "private" gives -1, "designated" gives 1, and any unlisted value, such as "agricultural",
     * gives 0 (unknown).
     */
    private static int access(String value) {
        switch (value) {
            case "yes": case "designated": case "permissive": case "true": case "1":
                return 1;
            case "no": case "private": case "false": case "0":
                return -1;
            default:
                return 0;
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description is not compared, so holders built from differently ordered or padded tags
     * count as the same style.
     */
    public boolean sameStyle(StyleHolder other) {
        return other != null && getOne() == other.getOne() && getFoot() == other.getFoot() && getBike() == other.getBike()
                && getHighway() == other.getHighway() && getSurface() == other.getSurface() && getTrackType() == other.getTrackType();
    }
}
