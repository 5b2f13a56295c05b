package unnamed;

public class ThemeDefinition {
}
