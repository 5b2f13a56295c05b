/*
 * Hosts a vector tile map inside a MapView and implements the MapLayer lifecycle around it.
 * showMap resets static tile and stream settings, builds a new MapView and MapRenderer, and picks
 * a tile source by the path's scheme. It then adds label, tile group and shade layers and starts
 * theme loading on the main executor. applyTheme parses a theme and installs it only while the
 * layer is live. releaseMap tears the view down, and shares a lock on this with applyTheme, so a
 * theme finishing late is disposed rather than set on a cleared map.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.oscim.android.MapView;

public class MapTileLayer extends MapLayer{
    /**
     * Theme installed on map; it is only assigned and disposed inside blocks synchronized on this.
     */
    public ThemeHandle theme;

    public OscimMap map;
    public MapView mapView;
    public MapRenderer renderLayer;
    public AbstractLayerConfig mapSource;

    /**
     * Static counter incremented on every showMap call, across all instances.
     */
    public static int createCount = 0;

    /**
     * Menu captured by getSelectedCategories while a theme loads; showMap and releaseMap clear it.
     */
    public VtmRenderThemeMenu themeSettings;
    /**
     * Set by release; from then on applyTheme disposes any theme it loads instead of installing
     * it.
     */
    public boolean released;

    public MapSource mapModel;

    /**
     * True once addHillshadeLayers has run for the current map; showMap resets it before building
     * layers.
     */
    public boolean layersAdded;
    /**
     * Opacities for the four shade kinds, read in showMap with defaults of 0.35 for shadow and
     * 0.65 for the others.
     */
    public float shadowAlpha;
    public float slopeAlpha;
    public float reliefAlpha;
    public float aspectAlpha;
    public MapThemeManager.ThemeEntry themeConfig;


    public boolean isLayersAdded() {
        return layersAdded;
    }

    /**
     * Reads the style id from default shared preferences under key plus the menu's default key,
     * falling back to the menu's default style. Returns null when neither resolves. Each sub-style
     * whose boolean preference is on adds its categories to the set returned by getCategories;
     * that preference defaults to the sub-style's own flag.
     */
    public final Set<String> getSelectedCategories(String key, VtmRenderThemeMenu themeMenu) {

        VtmRenderThemeStyle currentStyle;
        themeSettings = themeMenu;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        final String themeId = prefs.getString(key + themeSettings.getDefaultKey(), themeSettings.getDefaultValue());
        currentStyle = themeSettings.findStyle(themeId);
        if (currentStyle == null) {
            // An exception while looking up the default style counts as no style.
            try{
                final String defThemeId = themeSettings.getDefaultValue();
                currentStyle = themeSettings.findStyle(defThemeId);
            } catch (Exception e){
                currentStyle = null;
            }
            if (currentStyle == null) {
                return null;
            }
        }
        final Set<String> result = currentStyle.getCategories();
        for (final VtmRenderThemeStyle style : currentStyle.getSubStyles()) {
            boolean checked = prefs.getBoolean(style.getKey(), style.getDefaultEnabled());
            if (checked) {
                result.addAll(style.getCategories());
            }
        }
        return result;
    }

    /**
     * The provider binds key, so each theme source reads its own preference entries.
     */
    public final SettingsProvider createSettingsProvider(String key) {
        return themeMenu -> getSelectedCategories(key, themeMenu);
    }


    /**
     * Parses and loads the theme without holding the lock, then installs it under the lock.
     */
    public final void applyTheme(MapThemeManager.ThemeEntry themeEntry) {
        ThemeHandle theme = null;
        // A null entry or null path falls back to the path from
        // MapThemeManager.getOruxGpThemePath().
        String sourcePath = themeEntry != null && themeEntry.path != null ?
                themeEntry.path : MapThemeManager.getOruxGpThemePath();
        // Paths starting with vtm- are parsed through MapThemeManager; all other paths go to
        // createThemeFromPath as files, zip entries or content URIs.
        if (sourcePath.startsWith("vtm-")){
            final ThemeType themeFile = MapThemeManager.parseTheme(sourcePath);
            SettingsProvider currentSettigns = createSettingsProvider(sourcePath);
            themeFile.setSettingsProvider(currentSettigns);
            theme = ThemeFactory.load(themeFile);
        } else {
            try {
                theme = createThemeFromPath(sourcePath, new File(sourcePath).getName());
            } catch (Exception e) {
                // On a load failure the message is shown as a toast, and the first entry of
                // getThemeList(false, true) becomes the recorded entry. The theme from
                // getOruxGpThemePath is then loaded instead.
                String err = e.getMessage();
                if (err==null) err = "error theme mapsforge!";
                Aplicacion.instance.showToastMessage(err, Toast.LENGTH_SHORT, 3);
                themeEntry = MapThemeManager.getThemeList(false, true)[0];

                final String defaultThemePath = MapThemeManager.getOruxGpThemePath();
                final ThemeType themeFile = MapThemeManager.parseTheme(defaultThemePath);
                themeFile.setSettingsProvider(createSettingsProvider(defaultThemePath));
                theme = ThemeFactory.load(themeFile);
            }
        }
        // Recorded even when the map is gone, so refreshTheme and updateOverlays later reapply
        // this entry.
        this.themeConfig = themeEntry;
        // Shares the lock with releaseMap: a theme loaded after release, or after map was cleared,
        // is disposed rather than installed.
        synchronized (this) {
            if (!released && map != null){
                this.theme = theme;
                if (theme != null) {
                    try {
                        map.setTheme(theme, true);
                    } catch (Exception e) {
                        String err = e.getMessage();
                        if (err==null) err = "error theme mapsforge!";
                        Aplicacion.instance.showToastMessage(err, Toast.LENGTH_SHORT, 3);
                        // A theme that fails to install is dropped and disposed, and errors from
                        // dispose are ignored.
                        this.theme = null;
                        try {theme.dispose();}catch (Exception e2){}
                    }
                }
            } else {
                if (theme != null) {
                    theme.dispose();
                }
            }
        }
    }

    /**
     * relativePathPrefix is only used as the preference key for the settings provider.
     */
    public final ThemeHandle createThemeFromPath(String themeFileName, String relativePathPrefix) throws IOException {
        InputStream inputStream;

        final SettingsProvider settingsProvider = createSettingsProvider(relativePathPrefix);

        if (themeFileName.startsWith("zip:")){
            final String fNoProtocol = themeFileName.substring(6);
            // The split falls just after the last .zip, matched case-insensitively. The part
            // before is the archive, and the rest names the theme entry inside it.
            int zipMarkerPos = fNoProtocol.toLowerCase(Locale.US).lastIndexOf(".zip");
            zipMarkerPos = zipMarkerPos+4;
            final String zipFile = fNoProtocol.substring(0, zipMarkerPos);
            inputStream = new ZipInputStream(new FileInputStream(zipFile));
            final String xmlfile = fNoProtocol.substring(zipMarkerPos);
            final ZipResourceResolver zipResolver = new ZipResourceResolver((ZipInputStream) inputStream);
            final ResourceEntry resourceEntry = new ResourceEntry(xmlfile, zipResolver,settingsProvider);
            return ThemeFactory.load(resourceEntry);
        } else if (themeFileName.startsWith("content:")){
            int zipMarkerPos = themeFileName.toLowerCase(Locale.US).lastIndexOf(".zip");
            zipMarkerPos = zipMarkerPos+4;
            final String uri = themeFileName.substring(0,zipMarkerPos);
            inputStream = new ZipInputStream(Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(uri)));
            final String xmlfile = themeFileName.substring(zipMarkerPos);
            final ZipResourceResolver zipResolver = new ZipResourceResolver((ZipInputStream) inputStream);
            final ResourceEntry resourceEntry = new ResourceEntry(xmlfile, zipResolver,settingsProvider);
            return ThemeFactory.load(resourceEntry);
        } else {
            final ThemeFileSource themeSource = new ThemeFileSource(themeFileName, settingsProvider);
            return ThemeFactory.load(themeSource);
        }
    }

    /**
     * Runs applyTheme on Aplicacion's mainExecutor, so parsing does not block the caller.
     */
    public void applyThemeAsync(final MapThemeManager.ThemeEntry themeEntry) {
        Aplicacion.instance.mainExecutor.submit(() -> applyTheme(themeEntry));
    }

    public static void deliverBitmap(MapLayerListener listener, Bitmap b) {
        listener.onBitmap(b);
    }

    /**
     * Reads the whole view area from origin 0,0 using the GL context current on the calling
     * thread, then delivers the bitmap on the main thread.
     */
    public final void captureScreenshot(MapLayerListener listener) {
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
        final Bitmap b = GlUtils.readBitmap(0, 0, mapView.getWidth(), mapView.getHeight(), gl);
        Aplicacion.instance.runOnMainThread(() -> {
            deliverBitmap(listener, b);
        });
    }

    @Override
    public void captureAsync(MapLayerListener listener) {
        // queueEvent runs the capture on the MapView's render thread, where the map's GL context
        // is current.
        mapView.queueEvent(() -> {
            captureScreenshot(listener);
        });
    }

    /**
     * Keeps only the first layer, so [base, labels, shade] becomes [base]; an empty list is left
     * untouched.
     */
    public final void trimLayers(OscimMap oscimMap) {
        if (!oscimMap.layers().isEmpty()){
            MapItem item = oscimMap.layers().get(0);
            oscimMap.layers().clear();
            oscimMap.layers().add(item);
        }
    }

    /**
     * Adds one ConfigLayerItem per enabled kind, in the fixed order shadow, slope, relief, aspect,
     * hillshade, each using the alpha read in showMap. layersAdded is set even when no kind is
     * enabled.
     */
    public final void addHillshadeLayers(MapSource gridSettings) {
        layersAdded = true;
        if (Aplicacion.instance.config.showShadowLayer) {
            AbstractLayerConfig config = new ShadeLayerConfig(gridSettings, MapSource.LayerKind.SHADOW, shadowAlpha);
            ConfigLayerItem configLayerItem = new ConfigLayerItem(map, config);
            map.layers().add(configLayerItem);
        }
        if (Aplicacion.instance.config.showSlopeLayer) {
            AbstractLayerConfig config = new ShadeLayerConfig(gridSettings, MapSource.LayerKind.SLOPE, slopeAlpha);
            ConfigLayerItem configLayerItem = new ConfigLayerItem(map, config);
            map.layers().add(configLayerItem);
        }
        if (Aplicacion.instance.config.showReliefLayer) {
            AbstractLayerConfig config = new ShadeLayerConfig(gridSettings, MapSource.LayerKind.RELIEF, reliefAlpha);
            ConfigLayerItem configLayerItem = new ConfigLayerItem(map, config);
            map.layers().add(configLayerItem);
        }
        if (Aplicacion.instance.config.showAspectLayer) {
            AbstractLayerConfig config = new ShadeLayerConfig(gridSettings, MapSource.LayerKind.ASPECT, aspectAlpha);
            ConfigLayerItem configLayerItem = new ConfigLayerItem(map, config);
            map.layers().add(configLayerItem);
        }
        if (Aplicacion.instance.config.showHillshadeLayer) {
            AbstractLayerConfig config = new HillshadeLayerConfig(gridSettings);
            ConfigLayerItem configLayerItem = new ConfigLayerItem(map, config);
            map.layers().add(configLayerItem);
        }
    }



    @Override
    public boolean closeIfVisible(MapLayerCallback callback) {
        // Only a visible map is released; the callback is then told there is no renderer.
        if (mapView!= null && mapView.getVisibility() == View.VISIBLE){
            releaseMap();
            callback.onRendererChanged(null);
            return true;
        } else return false;
    }

    @Override
    public void invalidateView() {
        if (mapView != null)
            mapView.invalidate();
    }

    @Override
    public void showMap(Context context, ViewGroup viewGroup, MapLayerCallback callback, MapSource gridSettings, boolean isVisible) {
        createCount++;
        themeSettings = null;

        // Tile size is at least 512: a source with 256 gets 512, one with 1024 keeps 1024. These
        // values and the stream settings are static, so they apply to every map.
        TileConstants.tileSize = Math.max(gridSettings.getTileSize(), 512);
        MapSettings.showRoutes = true;
        TileConstants.baseTileSize = TileConstants.tileSize;
        StreamUtils.bufferSize = Aplicacion.instance.config.streamBufferSize;
        StreamUtils.connectTimeout = Aplicacion.instance.config.streamConnectTimeout;
        StreamUtils.readTimeout = Aplicacion.instance.config.streamReadTimeout;

        // Drops the first four characters of the source path before the scheme checks below.
        String mapPath = gridSettings.getPath().substring(4);

        // The previous view, theme and source are torn down before a new MapView is created and
        // added.
        if (mapView != null)
            releaseMap();

        mapView = new MapView(context);

        // Dark mode uses black; otherwise a fixed colour constant is used.
        int bgColor = Aplicacion.instance.config.darkMapBackground ? Color.BLACK : -3419149;
        MapBackground.setColor(bgColor);
        viewGroup.addView(mapView);

        map = mapView.map();

        // Uses a quarter of the container height, so 800 px gives 200.0; a container with height 0
        // keeps the previous mapHeight.
        mapHeight = viewGroup.getHeight()!=0 ? ((double) viewGroup.getHeight())/4:mapHeight;
        renderLayer = new MapRenderer(this.map, RenderUtils.fromSettings(gridSettings), mapHeight);
        renderLayer.setTileSize(gridSettings.getTileSize());
        mapModel = gridSettings;

        // Alphas come from the app's named preference store, not from the default preferences that
        // getSelectedCategories reads.
        SharedPreferences sp = PreferenceStore.get(Aplicacion.instance.config.preferencesName);
        shadowAlpha = sp.getFloat("alph_sd" , 0.35f);
        slopeAlpha = sp.getFloat("alph_sl" , 0.65f);
        reliefAlpha = sp.getFloat("alph_rl" , 0.65f);
        aspectAlpha = sp.getFloat("alph_ap" , 0.65f);

        layersAdded = false;

        // Each scheme builds its base source and layers in its own order. Failures in the branches
        // wrapped in try only show a toast, and execution continues to the common code after the
        // chain.
        if (mapPath.startsWith("mapsforge://")){
            try{
                MapsforgeSource mfs = new MapsforgeSource();
                // Preferred language is read per source from the source id followed by _mf_lg,
                // defaulting to the configured mapsforge language.
                mfs.setPreferredLanguage(sp.getString(gridSettings.getId()+"_mf_lg", Aplicacion.instance.config.mapsforgeLanguage));
                FileInputStream mfis = null;
                mapPath = mapPath.replace("mapsforge://","");
                // content: paths are opened through the ContentResolver; other paths are opened as
                // plain files.
                if (mapPath.startsWith("content:")){
                    mfis = (FileInputStream) Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(mapPath));
                } else {
                    mfis = new FileInputStream(new File(mapPath));
                }
                mfs.setMapFileInputStream(mfis);
                BaseTileLayer baseMapLayer = this.map.setBaseMap(mfs);

                addHillshadeLayers(gridSettings);
                if (Aplicacion.instance.config.showLabelLayer)
                    this.map.layers().add(new LabelLayer(this.map, baseMapLayer));
                this.map.layers().add(new TileGroupLayer(this.map, baseMapLayer));
                // This branch adds shade layers before the label and tile group layers; the other
                // tile-layer branches add them after.
                applyThemeAsync(MapThemeManager.getCurrentTheme());
            } catch (Exception e){
                String err = e.getMessage();
                err = err==null ? "":err;
                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.problems_maps)+err, Toast.LENGTH_LONG, 3);
            }
        } else if (mapPath.startsWith("generic://")){
            try {
                // A ShadeLayerConfig with a null kind is the only layer here; updateOverlays keeps
                // it because it only removes shade configs whose kind is non-null.
                ShadeLayerConfig config = new ShadeLayerConfig(gridSettings, null, 0);
                ConfigLayerItem configLayer = new ConfigLayerItem(this.map, config);
                this.map.layers().add(configLayer);
                // With no theme entry, refreshTheme and updateOverlays only redraw.
                themeConfig = null;
            } catch (Exception e){
                String err = e.getMessage();
                err = err==null ? "":err;
                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.problems_maps)+err, Toast.LENGTH_LONG, 3);
            }
        } else if (mapPath.startsWith("mbtiles://")) {
            try {
                mapPath = mapPath.replace("mbtiles://","");
                MbTilesSource mbTilesSource = new MbTilesSource(mapPath, Aplicacion.currentLocale.getLanguage());
                mapSource = mbTilesSource;
                BaseTileLayer baseMapLayer = this.map.setBaseMap(mbTilesSource);
                if (Aplicacion.instance.config.showLabelLayer)
                    this.map.layers().add(new LabelLayer(this.map, baseMapLayer));
                this.map.layers().add(new TileGroupLayer(this.map, baseMapLayer));
                addHillshadeLayers(gridSettings);

                applyThemeAsync(MapThemeManager.getMapfileTheme());
            } catch (Exception e){
                String err = e.getMessage();
                err = err==null ? "":err;
                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.problems_maps)+err, Toast.LENGTH_LONG, 3);
            }
        } else if (mapPath.startsWith("openmaptiles://")) {
            final OpenMapTiles.Builder mapFactory = (OpenMapTiles.Builder) OpenMapTiles
                    .builder()
                    .apiKey("YOUR_API_KEY")
                    .httpFactory(new HttpEngine.Factory());
            // Language is the locale's display name, whereas the mbtiles branch passes the
            // language code.
            String lang = Aplicacion.currentLocale.getDisplayName();
            mapFactory.language(lang);
            OpenMapTiles openMapTiles = mapFactory.build();
            mapSource = openMapTiles;
            BaseTileLayer tileLayer = map.setBaseMap(openMapTiles);
            if (Aplicacion.instance.config.showLabelLayer)
                this.map.layers().add(new LabelLayer(this.map, tileLayer));
            this.map.layers().add(new TileGroupLayer(this.map, tileLayer));
            addHillshadeLayers(gridSettings);
            applyThemeAsync(MapThemeManager.findTheme("vtm-openmaptiles", false));
        } else if (mapPath.startsWith("mbtiles2://")) {
            try {
                mapPath = mapPath.replace("mbtiles2://","");
                MbTiles2Source mbTiles2Source = new MbTiles2Source(mapPath);
                ConfigLayerItem configLayerItem = new ConfigLayerItem(this.map, mbTiles2Source);
                this.map.layers().add(configLayerItem);
                addHillshadeLayers(gridSettings);
                themeConfig = null;
            } catch (Exception e){
                String err = e.getMessage();
                err = err==null ? "":err;
                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.problems_maps)+err, Toast.LENGTH_LONG, 3);
            }
        } else {
            String cachePath = mapPath;
            int idxPattern = cachePath.indexOf("/{");
            if (idxPattern <0 ){
                cachePath = "http://localhost/{Z}/{X}/{Y}.vtm";
                idxPattern = 16;
            }
            // For a path ending in .json no builder runs here, and the base map uses whatever
            // mapSource holds.
            if (!cachePath.endsWith(".json")){
                final VtmTileLayer.Builder tileSourceBuilder = (VtmTileLayer.Builder) ((VtmTileLayer.Builder) ((VtmTileLayer.Builder) VtmTileLayer.builder().httpFactory(new HttpEngine.Factory()))
                        .url(cachePath.substring(0, idxPattern))).tilePath(cachePath.substring(idxPattern));
                mapSource = tileSourceBuilder.build();
            }
            BaseTileLayer tileLayer = map.setBaseMap(mapSource);
            if (Aplicacion.instance.config.showLabelLayer)
                this.map.layers().add(new LabelLayer(this.map, tileLayer));
            this.map.layers().add(new TileGroupLayer(this.map, tileLayer));
            addHillshadeLayers(gridSettings);

            applyThemeAsync(MapThemeManager.getMapfileTheme());
        }

        // The view is shown and the renderer reported even when a branch above failed.
        mapView.setVisibility(View.VISIBLE);
        callback.onRendererChanged(renderLayer);

        if (!isVisible)
            invalidateView();


    }

    @Override
    public void release() {
        released = true;
        releaseMap();
    }

    /**
     * Pauses the view, calls initialize() on the source and drops it. Then, under the lock, it
     * disposes the theme, keeps only the first map layer and destroys the view. Clearing map and
     * mapView makes the null checks in other methods skip their work.
     */
    public final void releaseMap() {
        onPause();
        themeSettings = null;
        if (mapSource!=null) {
            mapSource.initialize();
            mapSource = null;
        }
        synchronized (this) {
            if (theme!=null) {
                theme.dispose();
                theme = null;
            }
            if (mapView != null) {
                trimLayers(mapView.map());
                ViewGroup parent = ((ViewGroup) mapView.getParent());
                mapView.onDestroy();
                if (parent != null){
                    // Removes every child of the parent, not only the map view.
                    parent.removeAllViews();
                }
                mapView = null;
                map = null;
            }
        }
    }

    @Override
    public void onPause() {
        if (mapView!= null)
            mapView.onPause();
    }

    @Override
    public void onResume() {
        if (mapView!= null) {
            mapView.onResume();
            // On resume the scale is reset from mapHeight, whereas onZoom passes the zoom level.
            renderLayer.updateScale(mapHeight);
        }
    }

    /**
     * Returns the layer of the first ShadeLayerConfig found among ConfigHolder items, in layer
     * order, or null; expects map to be set.
     */
    public MapLayer2 getRenderTheme() {
        if (this.map.layers()!=null){
            for(MapItem item : this.map.layers() ){
                if (item instanceof ConfigHolder){
                    final AbstractLayerConfig config = ((ConfigHolder) item).getSource();
                    if (config instanceof ShadeLayerConfig){
                        return ((ShadeLayerConfig) config).getLayer();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveState(Bundle outstate) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void show() {

    }

    /**
     * Updates the static background colour, then either reapplies the stored theme entry
     * asynchronously or, with none, just redraws.
     */
    @Override
    public void refreshTheme() {
        int bgColor = Aplicacion.instance.config.darkMapBackground ? Color.BLACK : -3419149;
        MapBackground.setColor(bgColor);
        if (mapView != null) {
            if (themeConfig != null) {
                applyThemeAsync(themeConfig);
            } else {
                mapView.map().updateMap();
            }
        }
    }

    @Override
    public void updateOverlays() {
        if (mapView != null) {
            // Shade configs that have a kind, and hillshade configs, are collected first and
            // removed after the loop, so the list is not changed while it is iterated. They are
            // then rebuilt from the current preference flags.
            AbstractCollection<MapItem> overlays = mapView.map().layers();
            List<MapItem> other = new ArrayList<>();
            for (MapItem item : overlays) {
                if (item instanceof ConfigLayerItem) {
                    AbstractLayerConfig config = ((ConfigLayerItem) item).getSource();
                    if ((config instanceof ShadeLayerConfig && ((ShadeLayerConfig) config).getKind() != null)
                            || (config instanceof HillshadeLayerConfig)) {
                        other.add(item);
                    }
                }
            }
            if (!other.isEmpty()) {
                mapView.map().layers().removeAll(other);
            }
            addHillshadeLayers(mapModel);
            if (themeConfig != null)
                applyThemeAsync(themeConfig);
            else
                mapView.map().updateMap();
        }
    }

    @Override
    public void onZoom(double zoomLevel) {
        super.onZoom(zoomLevel);
        if (mapView != null) {
            // Rescales the renderer from the new zoom level only while a view exists.
            renderLayer.updateScale(zoomLevel);
        }
    }

    public VtmRenderThemeMenu getThemeSettings() {
        return themeSettings;
    }

    public MapThemeManager.ThemeEntry getThemeConfig() {
        return themeConfig;
    }
}
