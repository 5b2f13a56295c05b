package unnamed;

public class ThemeFileSource {
}
