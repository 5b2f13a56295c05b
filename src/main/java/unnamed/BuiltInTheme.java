package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The theme shipped in the assets ("mapstyles/default.xml").
 */
public class BuiltInTheme implements ThemeDefinition {

    public static final BuiltInTheme DEFAULT = new BuiltInTheme("mapstyles/default.xml");

    public final String asset;

    private BuiltInTheme(String asset) {
        this.asset = asset;
    }

    @Override
    public InputStream getRenderThemeAsStream() throws IOException {
        return com.obdera.oruxmaps.Aplicacion.instance.getAssets().open(asset);
    }

    @Override
    public String getRelativePathPrefix() {
        return "mapstyles/";
    }

    @Override
    public RenderThemeMenuCallback getMenuCallback() {
        return null;
    }
}
