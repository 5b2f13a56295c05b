package unnamed;

public class RenderThemeStyle {
}
