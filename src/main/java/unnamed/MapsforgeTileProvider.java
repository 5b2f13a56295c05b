/*
 * Renders map tiles from a map data file on a fixed thread pool. onStart creates the pool and
 * submits initialize as its first task, keeping the Future in pendingInit. submitJob and
 * loadBitmap wait on that Future before they use the reader, renderer, cache or theme job that
 * initialize builds. Tiles wait in jobQueue under lock, and submitJob starts a processJobs drain
 * task while fewer than threadCount workers are busy. Each worker renders through loadBitmap,
 * which looks in the file cache first, and then publishes the tile. A MAP_REFRESH event clears the
 * cache and refreshes. onDetached stops the pool and, once initialization has finished, releases
 * the resources on the main executor.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipInputStream;

public class MapsforgeTileProvider extends TileProviderBase implements RenderThemeMenuCallback, RenderOptionsHandler {

    /**
     * Guards jobQueue and the executor's shutdown and submission, so that queueing a tile and
     * deciding to start a worker happen together.
     */
    public final Object lock = new Object();
    public final LinkedList jobQueue = new LinkedList();
    /**
     * The method reference is stored once so that the same instance is given to register and
     * unregister; each evaluation of this::onLayerChanged would create a new object.
     */
    public final AppEventListener jobListener;
    public final Runnable drainJobsTask;
    public ThreadPoolExecutor executor;
    /**
     * This is the pool size and also the cap on busy drain tasks checked in submitJob.
     */
    public int threadCount;
    /**
     * The last path segment of the theme path, or empty for the built-in theme; it prefixes the
     * preference keys read in getRenderCategories.
     */
    public String themeFileName;
    public final int tileSize;
    public final boolean isSecondaryLayer;
    public TileRenderer layer;
    public MapDataReader mapReader;
    public TaskManager tileCache;
    public ThemeLoadTask tileJob;
    public RenderThemeMenu renderTheme;
    public Request renderConfig;
    public MapThemeManager.ThemeEntry themeInfo;
    /**
     * Set by onStart and set to null at the end of initialize, so a later awaitFuture returns at
     * once.
     */
    public Future pendingInit;

    public MapsforgeTileProvider(MapSource gridSettings) {
        super(gridSettings);
        jobListener = this::onLayerChanged;
        drainJobsTask = this::processJobs;
        // With the sepia option there is one thread; otherwise the processor count is clamped to
        // 1..4, so 8 cores give 4 threads.
        threadCount = Aplicacion.instance.config.sepia ? 1
                : Runtime.getRuntime().availableProcessors();
        // Keep the worker pool between 1 and 4 threads
        if (threadCount < 1) {
            threadCount = 1;
        }
        if (threadCount > 4) {
            threadCount = 4;
        }
        tileSize = gridSettings.getTileSize();
        // True only when the source belongs to a group and is not that group's first layer; it is
        // passed to every RenderJob.
        isSecondaryLayer = (source.getParentGroup() != null)
                && source.getParentGroup().getLayers().get(0) != source;
    }

    /**
     * Blocks until the future completes and swallows every exception, including execution failure
     * and interruption, so callers carry on with whatever initialize managed to set; a null future
     * returns at once.
     */
    private void awaitFuture(Future future) {
        if (future != null) {
            try {
                future.get();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    /**
     * Unregisters the refresh listener first, so no refresh runs on a provider that is being torn
     * down, then shuts the pool down so that submitJob starts no new workers.
     */
    @Override
    public void onDetached() {
        Aplicacion.instance.progressNotifier.unregister(AppEvent.MAP_REFRESH, jobListener);
        synchronized (lock) {
            if (executor != null) {
                executor.shutdown();
            }
        }
        // The future is copied to a local variable because initialize sets the field to null when
        // it ends; reading the field later would skip the wait and could close the reader while it
        // is still being built.
        Future future = pendingInit;
        Aplicacion.instance.mainExecutor.submit(() -> releaseResources(future));
    }

    /**
     * Drops only tiles that no worker has taken yet; tiles already being rendered finish normally.
     */
    @Override
    public void clearJobs() {
        synchronized (lock) {
            jobQueue.clear();
        }
    }

    /**
     * An inactive provider marks the tile ERROR without queueing it. The caller may block here
     * until initialization finishes.
     */
    @Override
    public void submitJob(Tile tile) {
        if (active) {
            awaitFuture(pendingInit);
            synchronized (lock) {
                jobQueue.addLast(tile);
                // The isShutdown test avoids the RejectedExecutionException that execute throws
                // after onDetached; the active-count test stops more drain tasks from being queued
                // than there are threads.
                if (!executor.isShutdown() && executor.getActiveCount() < threadCount) {
                    executor.execute(drainJobsTask);
                }
            }
        } else {
            tile.state = Tile.TileState.ERROR;
        }
    }

    /**
     * Builds a new pool on each start. initialize is its first task, submitted with submit so that
     * its Future can be awaited.
     */
    @Override
    public boolean onStart() {
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
        Aplicacion.instance.progressNotifier.register(AppEvent.MAP_REFRESH, jobListener);
        pendingInit = executor.submit(() -> initialize());
        return true;
    }

    /**
     * Builds a hill-shading layer over the DEM folder set in the configuration, using the given
     * shading algorithm.
     */
    public final HillShading createLayer(TileSource tileSource) {
        HillShadingSource tileLoader = new HillShadingSource(new DemFolder(new File(Aplicacion.instance.config.demFolderPath)), tileSource, GraphicsUtils.factory);
        return new HillShading(tileLoader);
    }

    /**
     * Each worker takes the head of the queue under the lock but renders outside it, so other
     * workers can dequeue at the same time; it returns once the queue is empty.
     */
    public final void processJobs() {
        while (true) {
            Tile tile = null;
            synchronized (lock) {
                if (!jobQueue.isEmpty()) {
                    tile = (Tile) jobQueue.removeFirst();
                }
            }
            if (tile == null) {
                return;
            }
            tile.state = Tile.TileState.DOWNLOADING;
            try {
                // A null result marks the tile ERROR, and onTileError is called only for sources
                // in a group. Any Throwable also marks ERROR, and its message is logged, or an
                // empty string when there is none. The loop then moves on to the next tile.
                Bitmap bitmap = loadBitmap(tile, 0);
                if (bitmap != null) {
                    // A rendered bitmap is published only while the provider is still active.
                    if (active) {
                        publishTile(bitmap, tile);
                    }
                } else {
                    tile.state = Tile.TileState.ERROR;
                    if (source.getParentGroup() != null) {
                        onTileError(tile);
                    }
                }
            } catch (Throwable e) {
                tile.state = Tile.TileState.ERROR;
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "";
                }
                Log.d("oruxmaps-->", msg);
            }
        }
    }

    /**
     * Returns null when there is no reader yet or the reader throws.
     */
    public String[] getLanguages() {
        if (mapReader != null) {
            try {
                return mapReader.getLanguages();
            } catch (Exception e) {
                // Ignored
            }
        }
        return null;
    }

    /**
     * Stores the menu and reads the chosen style id from default preferences under themeFileName
     * plus the menu id. For example, "t.xml" and "menu" give the key "t.xmlmenu". An unknown id
     * falls back to the menu's default style, and if that is missing too the method logs and
     * returns null.
     */
    @Override
    public Set getRenderCategories(RenderThemeMenu menu) {
        renderTheme = menu;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        String styleName = prefs.getString(themeFileName + renderTheme.getId(), renderTheme.getDefaultValue());
        RenderThemeStyle style = renderTheme.getStyle(styleName);
        if (style == null) {
            // Fall back to the menu's default style
            try {
                styleName = renderTheme.getDefaultValue();
                style = renderTheme.getStyle(styleName);
            } catch (Exception e) {
                // Ignored
            }
            if (style == null) {
                Log.w("oruxmaps->", "Invalid style " + styleName);
                return null;
            }
        }
        Set categories = style.getCategories();
        // Adds an overlay's categories when the preference keyed by the overlay id is true,
        // defaulting to the overlay's own enabled flag.
        for (RenderThemeStyle child : style.getOverlays()) {
            if (prefs.getBoolean(child.getId(), child.isEnabled())) {
                categories.addAll(child.getCategories());
            }
        }
        return categories;
    }

    /**
     * The built-in theme, used when no theme path is set or the chosen theme fails to load.
     */
    public final ThemeDefinition getDefaultTheme() {
        return BuiltInTheme.DEFAULT;
    }

    public RenderThemeMenu getTheme() {
        return renderTheme;
    }

    /**
     * Waits for initialize and then uses the same monitor as initialize's block, so it never
     * closes the reader or cache while they are being built. A finished theme job has its result
     * destroyed; an unfinished one is cancelled with interruption. All exceptions are swallowed.
     */
    public final void releaseResources(Future future) {
        try {
            awaitFuture(future);
            synchronized (this) {
                if (tileCache != null) {
                    tileCache.destroy();
                }
                if (mapReader != null) {
                    mapReader.close();
                }
                FutureTask task = tileJob;
                if (task != null) {
                    if (task.isDone()) {
                        try {
                            tileJob.get().destroy();
                        } catch (Exception e) {
                            // Ignored
                        }
                    } else {
                        tileJob.cancel(true);
                    }
                }
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Always throws RuntimeException.
     */
    @Override
    public void setItems(List list) {
        throw new RuntimeException("Not supported");
    }

    /**
     * Handles MAP_REFRESH events by clearing the cache and refreshing while active; failures are
     * ignored.
     */
    public final void onLayerChanged(AppEvent event) {
        if (active) {
            try {
                resetCache();
                refresh();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    /**
     * Runs as the pool's first task. It reads the theme entry and the language preference keyed by
     * the source name plus "_mf_lg", then builds the theme, render settings, file cache, reader
     * and renderer under this object's monitor. Any exception is swallowed, but pendingInit is
     * cleared in every case.
     */
    public final void initialize() {
        try {
            MapThemeManager.ThemeEntry theme = MapThemeManager.getMapStyleTheme();
            SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
            String languages = prefs.getString(source.getName() + "_mf_lg", Aplicacion.instance.config.codeText);
            synchronized (this) {
                ThemeDefinition themeMap;
                if (theme.path == null) {
                    themeMap = getDefaultTheme();
                    themeFileName = "";
                } else {
                    try {
                        themeFileName = theme.path.substring(theme.path.lastIndexOf("/") + 1);
                        if (theme.path.startsWith("zip://")) {
                            String zipPath = theme.path.substring(6);
                            int zipEnd = zipPath.toLowerCase(Locale.US).lastIndexOf(".zip") + 4;
                            themeMap = new ZipThemeDefinition(zipPath.substring(zipEnd), new ZipUtils(new ZipInputStream(new FileInputStream(zipPath.substring(0, zipEnd)))), this);
                        } else if (theme.path.startsWith("content:")) {
                            int zipEnd = theme.path.toLowerCase(Locale.US).lastIndexOf(".zip") + 4;
                            themeMap = new ZipThemeDefinition(theme.path.substring(zipEnd), new ZipUtils(new ZipInputStream(Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(theme.path.substring(0, zipEnd))))), this);
                        } else {
                            themeMap = new FileThemeDefinition(new File(theme.path), this);
                        }
                    } catch (Exception e) {
                        // On a load failure the user sees the exception message, or a fixed text
                        // when it has none, and both the theme entry and the theme revert to their
                        // defaults.
                        String msg = e.getMessage();
                        if (msg == null) {
                            msg = "error theme mapsforge!";
                        }
                        Aplicacion.instance.showToastMessage(msg, 0, 3);
                        theme = MapThemeManager.getDefaultTheme();
                        themeFileName = "";
                        themeMap = getDefaultTheme();
                    }
                }
                themeInfo = theme;
                // Publishes the pool size to the shared AppSettings.threadCount.
                AppSettings.threadCount = threadCount;
                renderConfig = new Request();
                renderConfig.setTileSizeMultiple(64);
                // Reads the tile size derived from the 64 multiple before setFixedTileSize
                // overrides it, so the two sizes can be compared below.
                int nativeZoom = renderConfig.getTileSize();
                renderConfig.setFixedTileSize(tileSize);
                float factor = Aplicacion.instance.config.baseline;
                // A configured factor that is positive and not 1 is used directly. Otherwise, if
                // the derived size is larger, the scale is forced to 1.0: a derived 512 against a
                // tileSize of 256 gives 1.0.
                if (factor > 0.0f && factor != 1.0f) {
                    renderConfig.setUserScaleFactor(factor);
                } else if (nativeZoom > tileSize) {
                    renderConfig.setUserScaleFactor(1.0f);
                }
                // Secondary layers, as defined for isSecondaryLayer, get background 0.
                if ((source.getParentGroup() != null)
                        && source.getParentGroup().getLayers().get(0) != source) {
                    renderConfig.setBackground(0);
                }
                Request.deviceScaleFactor = Aplicacion.instance.config.deviceScaleFactor;
                // A file cache of capacity 512 under the app cache directory; a source named
                // "alps" with size 256 uses "mf_cache/alps256".
                tileCache = new FileTileCache(512, new File(Aplicacion.instance.getCacheDir(), "mf_cache/" + source.getName() + source.getTileSize()), GraphicsUtils.factory, true);
                tileJob = new ThemeLoadTask(GraphicsUtils.factory, themeMap, renderConfig);
                // The theme loads on the main executor, and the task itself is handed to every
                // RenderJob.
                Aplicacion.instance.mainExecutor.submit(tileJob);
                String mapPath = source.getFilePath();
                FileInputStream mapStream;
                // Content URIs are opened through the content resolver and cast to
                // FileInputStream; other paths are opened as files.
                if (mapPath.startsWith("content:")) {
                    mapStream = (FileInputStream) Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(mapPath));
                } else {
                    mapStream = new FileInputStream(mapPath);
                }
                if (mapStream != null) {
                    mapReader = new MapDataReader(mapStream, languages);
                    HillShading hillshading = null;
                    // Hill shading is added only when nightMode is set. The "mapsfg_hill_res"
                    // preference chooses the high-resolution algorithm, and "mf_sh_magn" sets the
                    // magnitude, defaulting to 1.0.
                    if (Aplicacion.instance.config.nightMode) {
                        boolean isHeight = prefs.getBoolean("mapsfg_hill_res", false);
                        hillshading = createLayer(isHeight ? new HiResShading() : new SimpleShading());
                        hillshading.setMagnitude(PrefsHelper.getFloat(prefs, "mf_sh_magn", 1.0f));
                    }
                    layer = new TileRenderer(mapReader, GraphicsUtils.factory, tileCache, null, true, false, hillshading);
                }
            }
        } catch (Exception e) {
            // Ignored
        }
        pendingInit = null;
    }

    @Override
    public void setRenderOptions(Callback callback) {
        throw new RuntimeException("Not supported");
    }

    /**
     * Waits for initialization, then builds a RenderJob key from the tile's column, row, zoom cast
     * to byte, and tileSize.
     */
    @Override
    public Bitmap loadBitmap(Tile tile, int retry) {
        awaitFuture(pendingInit);
        Bitmap result = null;
        try {
            Task task = new Task(tile.column, tile.row, (byte) tile.zoom, tileSize);
            RenderJob job = new RenderJob(task, mapReader, tileJob, renderConfig, Aplicacion.instance.config.zoomScale, isSecondaryLayer, false);
            // A cached entry that fails to convert leaves result null, so the tile is rendered
            // again and the cache entry is overwritten.
            if (tileCache.containsKey(job)) {
                try {
                    result = GraphicsUtils.toBitmap(tileCache.get(job));
                } catch (Exception e) {
                    // Ignored
                }
            }
            if (result == null) {
                TaskEntry taskResult = layer.renderTile(job);
                result = GraphicsUtils.toBitmap(taskResult);
                tileCache.put(job, taskResult);
            }
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error executeJob");
        }
        return result;
    }

    /**
     * Purges the whole file cache whatever the arguments are, and always returns 0.
     */
    @Override
    public int trimCache(long maxSize, int minLevel, int maxLevel, int granularity, int steps) {
        tileCache.purge();
        return 0;
    }
}
