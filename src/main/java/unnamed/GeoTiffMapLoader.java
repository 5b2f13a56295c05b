/*
 * Builds a MapSource from a GeoTIFF file. Each TIFF directory becomes one 512-pixel-tiled level,
 * and the projection read from the GeoKeys supplies both the CRS string and four corner
 * calibration points. Returns null when no projection or CRS is found. The source is named after
 * the file without its extension.
 */
package unnamed;

import java.io.File;
import java.util.List;

public abstract class GeoTiffMapLoader {
    public static MapSource loadGeoTiff(File file) {
        List<TiffDirectory> strips = TiffParser.parse(new FileByteSource(file)).getDirectories();
        ProjectionSetup projection = GeoKeyReader.readProjection(strips);
        if (projection == null || projection.crs == null) return null;

        MapSource mapSource = new MapSource();
        mapSource.levels = new ItemVertex[strips.size()];
        mapSource.setProjection("Proj4j," +projection.crs.getParameterString());
        mapSource.setTileSize(512);
        // True when the first directory is wider than the last. The loop then reads directories
        // backwards, so the levels run from the narrower end to the wider one. With a single
        // directory nothing is reversed.
        boolean reverse = strips.size() > 1 ? strips.get(0).getImageWidth().intValue() > strips.get(strips.size()-1).getImageWidth().intValue():false;
        for (int i = 0; i < mapSource.levels.length; i++){
            TiffDirectory strip = strips.get(reverse? mapSource.levels.length-1-i:i);
            int y = strip.getImageHeight().intValue();
            int x = strip.getImageWidth().intValue();
            // Tile counts round up. A width of 1300 gives 1300/512 = 2, plus 1 for the 276-pixel
            // remainder, so 3 tiles.
            int xMaxTiles = (x / 512) + (x % 512 > 0 ? 1 : 0);
            int yMaxTiles = (y / 512) + (y % 512 > 0 ? 1 : 0);
            // One below the zoom TileMath gives for this width across the A–C span, clamped at 0.
            int minZ = Math.max(0, TileMath.zoomForWidth(512,x,projection.pointA.lat, projection.pointA.lon, projection.pointC.lat, projection.pointC.lon)-1);
            mapSource.levels[i] = new ItemVertex(mapSource, y, x, minZ, xMaxTiles, yMaxTiles);

            // Pixel corners map to projection corners: (0,0) to A, bottom-right to D, top-right to
            // C and bottom-left to B. Each GeoPoint takes longitude before latitude.
            mapSource.levels[i].setCalibrationPoints(
                    new GeoPoint(0,0,projection.pointA.lon, projection.pointA.lat, 0f),
                    new GeoPoint(mapSource.levels[i].width - 1, mapSource.levels[i].height - 1, projection.pointD.lon, projection.pointD.lat, 0f),
                    new GeoPoint(mapSource.levels[i].width - 1,0, projection.pointC.lon, projection.pointC.lat, 0f),
                    new GeoPoint(0, mapSource.levels[i].height - 1, projection.pointB.lon, projection.pointB.lat, 0f)
            );

            mapSource.levels[i].setValid(projection.valid);
            // Bounds from origin are set only when the projection is valid.
            if (projection.valid) mapSource.levels[i].setBounds(projection.origin[0],projection.origin[1],projection.origin[2],projection.origin[3]);
        }
        mapSource.syncLevels();
        mapSource.setFilePath(file.getAbsolutePath());
        String name = file.getName();
        // Cuts the extension. A name with no dot makes lastIndexOf return -1, and the name
        // is kept whole.
        if (name.lastIndexOf('.') >= 0) name = name.substring(0, name.lastIndexOf('.'));
        mapSource.setName(name);
        mapSource.setType(MapSource.LayerKind.GEOTIFF);
        return mapSource;
    }
}
