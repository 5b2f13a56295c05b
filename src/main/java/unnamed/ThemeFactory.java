package unnamed;

public class ThemeFactory {
}
