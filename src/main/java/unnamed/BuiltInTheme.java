package unnamed;

public class BuiltInTheme {
}
