package unnamed;

public class FileThemeDefinition {
}
