package unnamed;

public class ShadeLayerConfig {
}
