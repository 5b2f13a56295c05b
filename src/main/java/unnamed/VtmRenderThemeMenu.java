package unnamed;

public class VtmRenderThemeMenu {
}
