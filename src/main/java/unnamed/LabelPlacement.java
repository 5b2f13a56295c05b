/*
 * Lists four label placements and turns lowercase text keys into them, with AUTO as the fallback.
 */
package unnamed;

public enum LabelPlacement {
    AUTO, AUTO_DOWN, RIGHT, LEFT;

    public static LabelPlacement[] getAll() {
        return new LabelPlacement[]{AUTO, AUTO_DOWN, RIGHT, LEFT};
    }

    public static LabelPlacement parse(String value) {
        switch (value) {
            case "right":
                return RIGHT;
            case "left":
                return LEFT;
            case "auto_down":
                return AUTO_DOWN;
            // Any other key, "auto" included, becomes AUTO; a null value throws, as a switch on a
            // null string does.
            default:
                return AUTO;
        }
    }

}
