package unnamed;

public abstract class ElevationSource {
}
