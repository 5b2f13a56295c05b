package unnamed;

public class ConfigurableTilePart {
}
