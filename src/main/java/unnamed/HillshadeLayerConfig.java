package unnamed;

public class HillshadeLayerConfig {
}
