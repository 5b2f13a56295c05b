package unnamed;

public class LoadedTheme {
}
