package unnamed;

import android.graphics.Path;

/**
 * The drawing of one track segment: its path in map pixels (shifted by offsetX/offsetY when
 * drawn), colour and optional label written along the path.
 */
public class RouteSegment {
    public PolylineShape segment;
    public Path path;
    public float offsetX;
    public float offsetY;
    public int color;
    public String label;

    public RouteSegment(PolylineShape segment, Path path, int color, String label) {
        this.segment = segment;
        this.path = path;
        this.color = color;
        this.label = label;
    }
}
