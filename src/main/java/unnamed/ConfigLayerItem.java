package unnamed;

public class ConfigLayerItem {
}
