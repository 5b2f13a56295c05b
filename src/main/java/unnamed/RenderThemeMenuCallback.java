package unnamed;

public interface RenderThemeMenuCallback {
}
