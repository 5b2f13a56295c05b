package unnamed;

public class ThemeLoadTask {
}
