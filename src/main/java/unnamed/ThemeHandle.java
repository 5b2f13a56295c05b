package unnamed;

public class ThemeHandle {
}
