package unnamed;

/** Callback a render theme asks for the style menu choices (the theme's owner). */
public interface VtmRenderThemeMenuCallback {
}
