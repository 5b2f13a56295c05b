package unnamed;

/**
 * Hill shading at the full resolution of the DEM (every sample, no sub-sampling).
 */
public class HiResShading extends SimpleShading {

    public HiResShading() {
    }
}
