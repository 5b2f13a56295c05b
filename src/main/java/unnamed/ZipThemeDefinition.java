package unnamed;

public class ZipThemeDefinition {
}
