/*
 * Reads the whole theme into bytes, scans its stylemenu into a menu object, lets the theme's
 * settings provider see that menu, and returns bytes and menu together in a ThemeHandle.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Loads a render theme for the vector map: reads its XML and its style menu, and lets the
 * theme's settings provider choose the categories. Throws when the theme cannot be read.
 */
public class ThemeFactory {

    public static ThemeHandle load(ThemeType theme) {
        byte[] xml;
        try (InputStream in = theme.getRenderThemeAsStream()) {
            // A missing stream fails here with an IllegalArgumentException, which the
            // RuntimeException branch passes on unchanged.
            if (in == null) {
                throw new IllegalArgumentException("theme not found");
            }
            // The bytes are kept so the menu scan and the ThemeHandle use the same content.
            xml = StreamUtils.readStream(in);
            VtmRenderThemeMenu menu = parseMenu(xml);
            SettingsProvider settings = theme.getSettingsProvider();
            if (menu != null && settings != null) {
                settings.getCategories(menu);
            }
            return new ThemeHandle(xml, menu);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    static VtmRenderThemeMenu parseMenu(byte[] xml) throws Exception {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new ByteArrayInputStream(xml), null);
        // Stays null when the XML has no stylemenu; load then skips the settings provider.
        VtmRenderThemeMenu menu = null;
        VtmRenderThemeStyle layer = null;
        java.util.Map<String, VtmRenderThemeStyle> layers = new java.util.HashMap<>();
        java.util.Map<VtmRenderThemeStyle, java.util.List<String>> overlays = new java.util.HashMap<>();
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                String n = p.getName();
                if ("stylemenu".equals(n)) {
                    menu = new VtmRenderThemeMenu(p.getAttributeValue(null, "id"), p.getAttributeValue(null, "defaultlang"), p.getAttributeValue(null, "defaultvalue"));
                } else if ("layer".equals(n) && menu != null) {
                    // Only the exact text "true" counts: a missing attribute or any other text
                    // gives false.
                    layer = new VtmRenderThemeStyle(p.getAttributeValue(null, "id"), "true".equals(p.getAttributeValue(null, "visible")),
                            "true".equals(p.getAttributeValue(null, "enabled")), menu.getDefaultLanguage());
                    layers.put(layer.getId(), layer);
                    menu.addStyle(layer);
                } else if ("name".equals(n) && layer != null) {
                    layer.addName(p.getAttributeValue(null, "lang"), p.getAttributeValue(null, "value"));
                } else if ("cat".equals(n) && layer != null) {
                    layer.addCategory(p.getAttributeValue(null, "id"));
                } else if ("overlay".equals(n) && layer != null) {
                    // Overlay ids are only collected here, because an overlay may name a layer
                    // defined later in the menu.
                    overlays.computeIfAbsent(layer, k -> new java.util.ArrayList<>()).add(p.getAttributeValue(null, "id"));
                }
            } else if (e == XmlPullParser.END_TAG && "stylemenu".equals(p.getName())) {
                // Parsing stops at the end of stylemenu; the rest of the theme is not scanned.
                break;
            }
        }
        for (java.util.Map.Entry<VtmRenderThemeStyle, java.util.List<String>> en : overlays.entrySet()) {
            for (String id : en.getValue()) {
                // Unknown ids are skipped; with duplicate layer ids the last one read is the one
                // found.
                VtmRenderThemeStyle o = layers.get(id);
                if (o != null) en.getKey().addOverlay(o);
            }
        }
        return menu;
    }
}
