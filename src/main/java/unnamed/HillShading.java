package unnamed;

/**
 * Hill shading drawn over rendered map tiles, with its strength (magnitude, 1 = normal).
 */
public class HillShading {

    public final HillShadingSource source;
    private float magnitude = 1f;

    public HillShading(HillShadingSource source) {
        this.source = source;
    }

    public void setMagnitude(float magnitude) {
        this.magnitude = magnitude;
    }

    public float getMagnitude() {
        return magnitude;
    }
}
