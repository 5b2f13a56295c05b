package unnamed;

/**
 * A render theme loaded for the vector map: its XML and style menu; dispose frees it.
 */
public class ThemeHandle {

    public final byte[] xml;
    public final VtmRenderThemeMenu menu;
    private boolean disposed;

    public ThemeHandle(byte[] xml, VtmRenderThemeMenu menu) {
        this.xml = xml;
        this.menu = menu;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
