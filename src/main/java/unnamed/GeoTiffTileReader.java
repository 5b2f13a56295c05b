package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.ImageWindow;
import mil.nga.tiff.Rasters;
import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.TiffReader;

/**
 * The tiles of a GeoTIFF map (see GeoTiffMapLoader): tile (column, row) of a level is the
 * tile-size square at (column * size, row * size) of the TIFF directory the level was made from.
 * Pixels are read with mil.nga.tiff: RGB, RGBA, grey (with or without alpha) and palette images.
 */
public class GeoTiffTileReader {

    // The last file read, kept for the next tiles of the same map
    private static String openPath;
    private static TIFFImage openImage;

    /**
     * The tile at the level of the given zoom, or null when the tile is off the level or the file
     * can't be read. Tiles on the right and bottom edges are full size, transparent past the
     * image's edge.
     */
    public static synchronized Bitmap readTile(MapSource map, int column, int row, int zoom) {
        if (map.getFilePath() == null || map.levels.length == 0) return null;
        try {
            if (!map.getFilePath().equals(openPath)) {
                openPath = null;
                openImage = TiffReader.readTiff(new File(map.getFilePath()));
                openPath = map.getFilePath();
            }
            List<FileDirectory> dirs = openImage.getFileDirectories();
            int i = map.indexForZoom(zoom);
            // The same order as GeoTiffMapLoader: a list whose first directory is wider than its
            // last is read backwards.
            boolean reverse = dirs.size() > 1 && dirs.get(0).getImageWidth().intValue() > dirs.get(dirs.size() - 1).getImageWidth().intValue();
            FileDirectory dir = dirs.get(reverse ? dirs.size() - 1 - i : i);
            int size = map.getTileSize();
            int width = dir.getImageWidth().intValue(), height = dir.getImageHeight().intValue();
            int x0 = column * size, y0 = row * size;
            if (column < 0 || row < 0 || x0 >= width || y0 >= height) return null;
            int w = Math.min(size, width - x0), h = Math.min(size, height - y0);
            Rasters r = dir.readRasters(new ImageWindow(x0, y0, x0 + w, y0 + h));
            int[] colours = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    colours[y * w + x] = colour(dir, r.getPixel(x, y));
                }
            }
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            b.setPixels(colours, 0, w, 0, 0, w, h);
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    /** The ARGB colour of one pixel's samples. */
    private static int colour(FileDirectory dir, Number[] s) {
        Integer photometric = dir.getPhotometricInterpretation();
        int bits = dir.getBitsPerSample().get(0);
        if (photometric != null && photometric == 3) {
            // Palette: the colour map holds all reds, then all greens, then all blues (16 bits)
            List<Integer> map = dir.getColorMap();
            int n = 1 << bits, k = s[0].intValue();
            return 0xff000000 | (map.get(k) >> 8) << 16 | (map.get(n + k) >> 8) << 8 | map.get(2 * n + k) >> 8;
        }
        if (s.length >= 3) {
            int a = s.length >= 4 ? to8(s[3], bits) : 255;
            return a << 24 | to8(s[0], bits) << 16 | to8(s[1], bits) << 8 | to8(s[2], bits);
        }
        int g = to8(s[0], bits);
        if (photometric != null && photometric == 0) g = 255 - g; // white is zero
        int a = s.length == 2 ? to8(s[1], bits) : 255;
        return a << 24 | g << 16 | g << 8 | g;
    }

    private static int to8(Number v, int bits) {
        int i = v.intValue();
        return bits == 8 ? i & 0xff : bits > 8 ? (i >> (bits - 8)) & 0xff : i * 255 / ((1 << bits) - 1);
    }
}
