package unnamed;

public class VtmRenderThemeStyle {
}
