/*
 * Loads a render theme as a FutureTask whose body is ThemeXml.load. That method reads the theme's
 * bytes once, parses the style menu with a pull parser and asks the theme's menu callback which
 * categories to draw. It then runs the shared RenderThemeFuture on the same thread, so the
 * Mapsforge reader builds the theme from the cached bytes. If reading or parsing the menu fails, a
 * message is shown and the built-in default theme is loaded instead. ThemeXml serves both as the
 * XmlRenderTheme and as its own menu callback.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Reads a render theme in the background: its XML, its &lt;stylemenu&gt; (layers, names,
 * categories, overlays) and the categories its menu callback chooses, then builds the theme with
 * the served Mapsforge theme reader, drawing only those categories. Render jobs take
 * renderThemeFuture, which is ready once this task has run.
 */
public class ThemeLoadTask extends FutureTask<LoadedTheme> {

    public final RenderThemeFuture renderThemeFuture;

    public ThemeLoadTask(GraphicFactory graphicFactory, ThemeDefinition theme, Request displayModel) {
        this(new ThemeXml(theme), graphicFactory, displayModel);
    }

    private ThemeLoadTask(ThemeXml xml, GraphicFactory graphicFactory, Request displayModel) {
        super(xml::load);
        // The future and ThemeXml refer to each other: the future reads the theme through xml, and
        // load() runs this same future, so the field must be set before the task runs.
        renderThemeFuture = xml.future = new RenderThemeFuture(graphicFactory, xml, displayModel.getDisplayModel());
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Jobs waiting for the theme must not wait for ever.
        renderThemeFuture.cancel(mayInterruptIfRunning);
        return super.cancel(mayInterruptIfRunning);
    }

    /** The theme's XML as the Mapsforge theme reader takes it, with the chosen categories. */
    static class ThemeXml implements XmlRenderTheme, XmlRenderThemeMenuCallback {
        ThemeDefinition theme;
        RenderThemeFuture future;
        byte[] xml;
        /**
         * Raw set as returned by the menu callback; it stays null when there is no style menu or
         * no callback, and getCategories then returns null.
         */
        Set categories;
        XmlThemeResourceProvider resourceProvider;

        ThemeXml(ThemeDefinition theme) {
            this.theme = theme;
            this.resourceProvider = theme.getResourceProvider();
        }

        LoadedTheme load() throws Exception {
            RenderThemeMenu menu;
            // The stream is read fully into bytes so that both the menu parser and the Mapsforge
            // reader can read it again from memory.
            try (InputStream in = theme.getRenderThemeAsStream()) {
                xml = StreamUtils.readStream(in);
                menu = parseMenu(xml);
            } catch (Exception e) {
                // A theme that cannot be read is reported and the default theme is drawn
                Aplicacion.instance.showToastMessage(e.getMessage() != null ? e.getMessage() : "error theme mapsforge!", 0, 3);
                theme = BuiltInTheme.DEFAULT;
                // The resource provider is switched along with the theme, so the default theme's
                // resources are looked up through the default theme's own provider.
                resourceProvider = theme.getResourceProvider();
                try (InputStream in = theme.getRenderThemeAsStream()) {
                    xml = StreamUtils.readStream(in);
                }
                // Errors from the default theme or from its menu are not caught here and fail the
                // task.
                menu = parseMenu(xml);
            }
            if (menu != null && theme.getMenuCallback() != null) {
                categories = theme.getMenuCallback().getRenderCategories(menu);
            }
            // Runs the render future on this thread; get() then returns at once, or throws the
            // build failure wrapped in an ExecutionException.
            future.run();
            // A theme that cannot be read fails this task too
            future.get();
            return new LoadedTheme(xml, menu, categories, future);
        }

        @Override
        public Set<String> getCategories(XmlRenderThemeStyleMenu styleMenu) {
            // Called by the theme reader while it builds the theme; returns the set fixed in
            // load() before the future ran and ignores the style menu passed in.
            return categories;
        }

        @Override
        public XmlRenderThemeMenuCallback getMenuCallback() {
            // This object answers category requests itself, and setMenuCallback below ignores its
            // argument.
            return this;
        }

        @Override
        public String getRelativePathPrefix() {
            return theme.getRelativePathPrefix();
        }

        @Override
        public InputStream getRenderThemeAsStream() {
            // Each call gives a fresh stream over the cached bytes; xml is set only inside load(),
            // before the future runs.
            return new ByteArrayInputStream(xml);
        }

        @Override
        public XmlThemeResourceProvider getResourceProvider() {
            return resourceProvider;
        }

        @Override
        public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
        }

        @Override
        public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {
            this.resourceProvider = resourceProvider;
        }
    }

    /** The theme's style menu, or null when it has none. */
    static RenderThemeMenu parseMenu(byte[] xml) throws Exception {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new ByteArrayInputStream(xml), null);
        // Only the first stylemenu is read, because the loop stops at its end tag; layer tags that
        // come before any stylemenu are skipped.
        RenderThemeMenu menu = null;
        // Holds the most recent layer; name, cat and overlay tags attach to it, so they must
        // follow their layer in the document.
        RenderThemeStyle layer = null;
        java.util.Map<String, RenderThemeStyle> layers = new java.util.HashMap<>();
        // Overlay ids are resolved only after parsing, because an overlay may name a layer
        // declared later. For example, if layer A lists overlay B and B comes after A, A still
        // gets B; an id that matches no layer is dropped.
        java.util.Map<RenderThemeStyle, java.util.List<String>> overlayIds = new java.util.HashMap<>();
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                switch (p.getName()) {
                    case "stylemenu":
                        menu = new RenderThemeMenu(p.getAttributeValue(null, "id"), p.getAttributeValue(null, "defaultlang"), p.getAttributeValue(null, "defaultvalue"));
                        break;
                    case "layer":
                        if (menu != null) {
                            // Visible and enabled are true only for the exact text "true"; a
                            // missing attribute reads as false.
                            layer = new RenderThemeStyle(p.getAttributeValue(null, "id"), "true".equals(p.getAttributeValue(null, "visible")),
                                    "true".equals(p.getAttributeValue(null, "enabled")), menu.getDefaultLanguage());
                            // A repeated layer id replaces the earlier entry in this lookup, so
                            // overlays resolve to the last layer with that id, though both layers
                            // stay in the menu.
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
