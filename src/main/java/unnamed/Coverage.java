package unnamed;

/**
 * What a set of elevation files covers.
 */
public class Coverage {

    /** One DEM file and its four corners. */
    public static class Tile {
        public String name;
        public double topLeftLat;
        public double topLeftLon;
        public double topRightLat;
        public double topRightLon;
        public double bottomLeftLat;
        public double bottomLeftLon;
        public double bottomRightLat;
        public double bottomRightLon;

        public Tile() {
        }
    }
}
