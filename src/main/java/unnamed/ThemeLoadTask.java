package unnamed;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Reads a render theme in the background: its XML, its &lt;stylemenu&gt; (layers, names,
 * categories, overlays) and the categories its menu callback chooses.
 */
public class ThemeLoadTask extends FutureTask<LoadedTheme> {

    public ThemeLoadTask(Object graphicFactory, ThemeDefinition theme, Request displayModel) {
        super(() -> load(theme));
    }

    static LoadedTheme load(ThemeDefinition theme) throws Exception {
        byte[] xml;
        try (InputStream in = theme.getRenderThemeAsStream()) {
            xml = StreamUtils.readStream(in);
        }
        RenderThemeMenu menu = parseMenu(xml);
        Set categories = null;
        if (menu != null && theme.getMenuCallback() != null) {
            categories = theme.getMenuCallback().getRenderCategories(menu);
        }
        return new LoadedTheme(xml, menu, categories);
    }

    /** The theme's style menu, or null when it has none. */
    static RenderThemeMenu parseMenu(byte[] xml) throws Exception {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new ByteArrayInputStream(xml), null);
        RenderThemeMenu menu = null;
        RenderThemeStyle layer = null;
        java.util.Map<String, RenderThemeStyle> layers = new java.util.HashMap<>();
        java.util.Map<RenderThemeStyle, java.util.List<String>> overlayIds = new java.util.HashMap<>();
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                switch (p.getName()) {
                    case "stylemenu":
                        menu = new RenderThemeMenu(p.getAttributeValue(null, "id"), p.getAttributeValue(null, "defaultlang"), p.getAttributeValue(null, "defaultvalue"));
                        break;
                    case "layer":
                        if (menu != null) {
                            layer = new RenderThemeStyle(p.getAttributeValue(null, "id"), "true".equals(p.getAttributeValue(null, "visible")),
                                    "true".equals(p.getAttributeValue(null, "enabled")), menu.getDefaultLanguage());
                            layers.put(layer.getId(), layer);
                            menu.addStyle(layer);
                        }
                        break;
                    case "name":
                        if (layer != null) layer.addName(p.getAttributeValue(null, "lang"), p.getAttributeValue(null, "value"));
                        break;
                    case "cat":
                        if (layer != null) layer.addCategory(p.getAttributeValue(null, "id"));
                        break;
                    case "overlay":
                        if (layer != null) overlayIds.computeIfAbsent(layer, k -> new java.util.ArrayList<>()).add(p.getAttributeValue(null, "id"));
                        break;
                    default:
                        break;
                }
            } else if (e == XmlPullParser.END_TAG && "stylemenu".equals(p.getName())) {
                break;
            }
        }
        for (java.util.Map.Entry<RenderThemeStyle, java.util.List<String>> en : overlayIds.entrySet()) {
            for (String id : en.getValue()) {
                RenderThemeStyle o = layers.get(id);
                if (o != null) en.getKey().addOverlay(o);
            }
        }
        return menu;
    }
}
