package unnamed;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.DiffuseLightShadingAlgorithm;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;

/**
 * Hill shading drawn over rendered map tiles (the served Mapsforge hill shading, from the HGT files
 * of the DEM folder), with its strength (magnitude, 1 = normal). High-resolution shading uses the
 * diffuse-light algorithm, plain shading the simple one. The folder is indexed in the background.
 */
public class HillShading {

    public final HillShadingSource source;
    public final HillsRenderConfig config;

    public HillShading(HillShadingSource source) {
        this.source = source;
        config = new HillsRenderConfig(new MemoryCachingHgtReaderTileSource(new DemFolderFS(source.demFolder.folder),
                source.shading instanceof HiResShading ? new DiffuseLightShadingAlgorithm() : new SimpleShadingAlgorithm(),
                (GraphicFactory) source.graphicFactory));
        config.indexOnThread();
    }

    public void setMagnitude(float magnitude) {
        config.setMaginuteScaleFactor(magnitude);
    }
}
