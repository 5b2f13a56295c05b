package unnamed;

public class RenderThemeMenu {
}
