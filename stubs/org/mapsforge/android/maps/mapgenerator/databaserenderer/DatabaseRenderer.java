/*
 * Renders a tile through the newer Mapsforge renderer. It rebuilds that renderer when the map file
 * changes, and the theme future when the job's theme differs. executeJob is synchronized, so jobs
 * render one at a time.
 */
package org.mapsforge.android.maps.mapgenerator.databaserenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.mapsforge.android.maps.mapgenerator.JobTheme;
import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.core.Tile;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.StreamRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

import java.io.FileNotFoundException;

import unnamed.GraphicsUtils;

/**
 * Stand-in for mapsforge 0.3's DatabaseRenderer: renders the job's tile of the open map file with the
 * job's theme through the served Mapsforge renderer (org.mapsforge.map.layer.renderer.DatabaseRenderer)
 * and copies the image into the given bitmap.
 */
public class DatabaseRenderer implements MapGenerator {

    private MapDatabase mapDatabase;
    private org.mapsforge.map.layer.renderer.DatabaseRenderer renderer;
    private DisplayModel displayModel;
    private JobTheme previousJobTheme;
    private RenderThemeFuture renderThemeFuture;

    public synchronized void setMapDatabase(MapDatabase mapDatabase) {
        this.mapDatabase = mapDatabase;
        renderer = null;
    }

    @Override
    public synchronized boolean executeJob(MapGeneratorJob job, Bitmap bitmap) {
        if (mapDatabase == null || !mapDatabase.hasOpenFile()) {
            return false;
        }
        if (displayModel == null) {
            displayModel = new DisplayModel();
            displayModel.setFixedTileSize(Tile.TILE_SIZE);
            // differs from every theme's background, so the renderer paints the theme's own into the tile
            displayModel.setBackgroundColor(0);
        }
        if (renderer == null || renderer.getMapDatabase() != mapDatabase.getMapFile()) {
            renderer = new org.mapsforge.map.layer.renderer.DatabaseRenderer(mapDatabase.getMapFile(),
                    GraphicsUtils.factory, new InMemoryTileCache(1), null, true, false, null);
        }
        JobTheme jobTheme = job.jobParameters.jobTheme;
        if (renderThemeFuture == null || !jobTheme.equals(previousJobTheme)) {
            XmlRenderTheme xmlRenderTheme;
            try {
                xmlRenderTheme = new StreamRenderTheme("", jobTheme.getRenderThemeAsStream());
            } catch (FileNotFoundException e) {
                // the theme's last resort, the asset osmarender.xml, is the built-in osmarender theme
                xmlRenderTheme = InternalRenderTheme.OSMARENDER;
            }
            if (renderThemeFuture != null) {
                renderThemeFuture.decrementRefCount();
            }
            renderThemeFuture = new RenderThemeFuture(GraphicsUtils.factory, xmlRenderTheme, displayModel);
            // Parses the theme on this thread, so the get() below returns without waiting.
            renderThemeFuture.run();
            previousJobTheme = jobTheme;
            try {
                renderThemeFuture.get();
            } catch (Exception e) {
                renderThemeFuture = null;
                return false;
            }
        }
        Tile tile = job.tile;
        // 0.3 took any text scale; the served renderer refuses 0 or less
        float textScale = job.jobParameters.textScale > 0 ? job.jobParameters.textScale : 1;
        RendererJob rendererJob = new RendererJob(new org.mapsforge.core.model.Tile((int) tile.tileX,
                (int) tile.tileY, tile.zoomLevel, Tile.TILE_SIZE), mapDatabase.getMapFile(), renderThemeFuture,
                displayModel, textScale, false, false);
        TileBitmap tileBitmap = renderer.executeJob(rendererJob);
        if (tileBitmap == null) {
            return false;
        }
        new Canvas(bitmap).drawBitmap(AndroidGraphicFactory.getBitmap(tileBitmap), 0, 0, null);
        tileBitmap.decrementRefCount();
        return true;
    }

    @Override
    public void cleanup() {
    }
}
