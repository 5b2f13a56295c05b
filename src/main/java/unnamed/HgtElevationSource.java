/*
 * Reads elevation from square grids of big-endian signed 16-bit samples, one file per 1×1 degree
 * tile. The files live in the directory named by Aplicacion.instance.config.message, and each
 * grid's size comes from the file length. Point queries go through getElevation, which keeps one
 * tile open in the inherited currentFile and reopens it through ensureTile only when the degree
 * cell changes; readElevation then interpolates bilinearly, and that shared state is why
 * getElevation is synchronized. Area queries (renderTile and its mode wrappers, renderPalette,
 * fillElevationGrid) use their own file handles: tilesCovering first splits the requested pixel
 * square into per-tile rectangles, and each rectangle is read through a reused byte buffer that is
 * refilled only when a needed sample falls outside it. findExtremes scans the tile rows under a
 * circle for its highest and lowest samples, and listTiles reports the cell covered by each file
 * in the directory.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HgtElevationSource extends ElevationSource {
    /**
     * Integer degree of the longitude cell whose file is in currentFile, or was last tried;
     * ensureTile compares it with latIndex to decide whether to reopen.
     */
    public int lonIndex;
    /**
     * Arc-seconds between neighbouring samples of the open tile, 3600 / gridSize; a 1201×1201 grid
     * gives 3.0.
     */
    public double gridSpacing;
    /**
     * Starts at Integer.MAX_VALUE, which no floorDegree result of a latitude can equal, so the
     * first ensureTile call always opens a file.
     */
    public int latIndex = Integer.MAX_VALUE;
    /**
     * Sample intervals per side of the open tile, one less than the samples per row, so a row
     * takes (gridSize + 1) * 2 bytes.
     */
    public int gridSize;

    /**
     * Accepts names ending in exactly .hgt or .HGT; a mixed-case suffix such as .Hgt is rejected,
     * and the File argument is not consulted.
     */
    public static boolean isHgtFile(File file, String name) {
        return name.endsWith(".hgt") || name.endsWith(".HGT");
    }

    /**
     * Expects currentFile to hold the tile whose south-west corner is (latInt, lonInt). Rows count
     * from the tile's north edge and columns from its west edge, with each sample two bytes read
     * big-endian by readShort. Example with gridSize 1200 and gridSpacing 3.0: lat 45.5, lon 7.25,
     * latInt 45 and lonInt 7 give row (46 - 45.5) * 3600 / 3 = 600, col 0.25 * 3600 / 3 = 300, and
     * byte offset 600 * 2 * 1201 + 300 * 2 = 1441800.
     */
    public final float readElevation(double lat, double lon, int latInt, int lonInt) throws IOException {
        long row = (int) ((latInt + 1 - lat) * 3600.0 / gridSpacing);
        long col = (int) ((lon - lonInt) * 3600.0 / gridSpacing);
        long idx = row * 2L * (this.gridSize + 1L) + col * 2L;
        this.currentFile.seek(idx);
        float value = this.currentFile.readShort();

        // Fractional position of the point inside its cell, south of the row line and east of the
        // column line. In the example both are 0, so frac is 1 and the result is the base sample
        // alone.
        double latFrac = ((latInt + 1) * 3600 - row * gridSpacing - lat * 3600.0) / gridSpacing;
        float lonFrac = (float) ((lon * 3600.0 - lonInt * 3600 - col * gridSpacing) / gridSpacing);
        float frac = 1.0f - (float) latFrac;
        // Offsets of the east, south and south-east neighbours. On the last column or row, where
        // no neighbour exists, each falls back to an offset already in the cell, so the reads stay
        // inside the grid.
        long col1 = col < this.gridSize ? idx + 2L : idx;
        long row1 = row < this.gridSize ? (row + 1L) * 2L * (this.gridSize + 1L) + col * 2L : idx;
        long row2 = col < this.gridSize ? row1 + 2L : idx;

        this.currentFile.seek(col1);
        float col1Value = this.currentFile.readShort();
        this.currentFile.seek(row1);
        float row1Value = this.currentFile.readShort();
        this.currentFile.seek(row2);
        float row2Value = this.currentFile.readShort();

        // Interpolates only when all three neighbours are above -9999; otherwise the raw base
        // sample is returned. The base sample itself is not checked.
        if (col1Value > -9999.0f && row1Value > -9999.0f && row2Value > -9999.0f) {
            // Bilinear blend: mix west and east along each row by lonFrac, then mix the two rows,
            // giving the north row the weight frac (1 - latFrac).
            float topInterp = (1.0f - lonFrac) * value + lonFrac * col1Value;
            float bottomInterp = (1.0f - lonFrac) * row1Value + lonFrac * row2Value;
            value = topInterp * frac + bottomInterp * (1.0f - frac);
        }

        return value;
    }

    @Override
    public synchronized float getElevation(double lat, double lon) {
        float elevation;
        // floorDegree rounds toward negative infinity, so lat -0.5 belongs to tile -1 and its file
        // name starts with S01.
        int tileLat = floorDegree(lat);
        int tileLon = floorDegree(lon);
        if (ensureTile(lat, lon, tileLat, tileLon)) {
            try {
                elevation = readElevation(lat, lon, tileLat, tileLon);
            } catch (Exception ex) {
                elevation = -9999.0f;
            }
        } else {
            elevation = -9999.0f;
        }
        return elevation;
    }

    /**
     * Returns whether currentFile holds the tile for (tileLat, tileLon), opening that tile when
     * the cell has changed. The indices are stored before the open is attempted, so after a
     * missing file, later calls in the same cell return false without touching the file system
     * again.
     */
    public final boolean ensureTile(double lat, double lon, int tileLat, int tileLon) {
        if (tileLat != this.latIndex || tileLon != this.lonIndex) {
            closeQuietly(this.currentFile);
            this.currentFile = null;
            // Builds the name from hemisphere letters and absolute degrees: lat 45.5, lon 7.25
            // give N45E007.HGT, while lat -0.5, lon -7.25 give tiles -1 and -8 and the name
            // S01W008.HGT.
            String name = String.format(Locale.US, "%c%02d%c%03d.HGT", lat >= 0.0 ? 'N' : 'S', Math.abs(tileLat), lon >= 0.0 ? 'E' : 'W', Math.abs(tileLon));
            File file = new File(Aplicacion.instance.config.message, name);
            this.latIndex = tileLat;
            this.lonIndex = tileLon;
            if (file.exists()) {
                try {
                    this.currentFile = new RandomAccessFile(file, "r");
                    // Samples per side = floor(sqrt(length / 2)), and intervals are one fewer.
                    // 2884802 bytes give 1201, gridSize 1200 and 3.0 arc-second spacing; 25934402
                    // bytes give 3601, 3600 and 1.0. A failed open leaves currentFile null and the
                    // previous gridSize in place.
                    gridSize = SqrtUtils.sqrt(BigInteger.valueOf(file.length() / 2L), RoundingMode.DOWN).intValue() - 1;
                    gridSpacing = 3600.0 / this.gridSize;
                } catch (FileNotFoundException ignored) {
                }
            }
        }
        return this.currentFile != null;
    }

    /**
     * Draws the area [minLat, maxLat] × [minLon, maxLon] into a dimension × dimension ARGB bitmap,
     * colouring each sampled pixel from the four samples around it. Mode 0 gives grey hillshade, 1
     * slope colours, and any other value relief colours. alphaValue is shifted into the top byte,
     * so values above 255 do not fit. Returns null when no sampled cell had four valid samples.
     */
    public final Bitmap renderTile(int mode, int dimension, double minLat, double maxLat, double minLon, double maxLon, int alphaValue) {
        if (palette == null) {
            ElevationSource.initPalette();
        }

        // Alpha sits in bits 24 to 31; transparent also sets every RGB bit (16777215 is 0xFFFFFF),
        // giving white at that alpha for pixels that fail.
        int alpha = alphaValue << 24;
        int transparent = alpha | 16777215;

        // Sampling step in pixels from settings. Only every stepWidth-th column and stepHeight-th
        // row is computed, into a smaller bitmap that is scaled up at the end.
        int stepWidth = Aplicacion.instance.config.demSamplingStep;
        int stepHeight = stepWidth;
        boolean hasTile = false;
        Bitmap bitmap = null;
        RandomAccessFile randomAccessFile = null;
        // Read window shared by all tiles; its length is set per tile from the grid size, and
        // dataOffset is the file position of data[0].
        byte[] data = new byte[0];
        long dataOffset = 0L;
        // Degrees between adjacent output pixels. Pixel 0 sits on maxLat/minLon and pixel
        // dimension - 1 on minLat/maxLon, hence the dimension - 1 divisor.
        double latSpacing = (maxLat - minLat) / (dimension - 1);
        double lonSpacing = (maxLon - minLon) / (dimension - 1);

        // Each span covers the output pixels that fall in one 1×1 degree tile; spans come in rows
        // of tiles from north to south, west to east within a row.
        for (TileSpan tile : (List<TileSpan>) tilesCovering(dimension, minLat, maxLat, minLon, maxLon)) {
            double tileStartLat = tile.startLat;
            double tileStartLon = tile.startLon;
            // Closes the previous tile's file, which the continue at the end of a handled
            // iteration left open.
            closeQuietly(randomAccessFile);
            // The hemisphere letters come from the span's start coordinates. tilesCovering keeps
            // these inside the tile (about -0.00000000001 for tile -1), so they carry the tile's
            // sign.
            String tileName = String.format(Locale.US, "%c%02d%c%03d.HGT", tileStartLat >= 0.0 ? 'N' : 'S', Math.abs(tile.latDeg), tileStartLon >= 0.0 ? 'E' : 'W', Math.abs(tile.lonDeg));
            File file = new File(Aplicacion.instance.config.message, tileName);
            if (file.exists()) {
                long fileSize = file.length();
                // Missing files and files of 15 bytes or less are skipped; their pixels keep the
                // transparent clear colour.
                if (fileSize > 15L) {
                    randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(file, "r");
                    } catch (FileNotFoundException ignored) {
                    }
                    if (randomAccessFile != null) {
                        int samplesPerSide = SqrtUtils.sqrt(BigInteger.valueOf(fileSize / 2L), RoundingMode.DOWN).intValue() - 1;
                        // Window of 8 * samplesPerSide bytes, just under four rows of
                        // (samplesPerSide + 1) * 2 bytes. That is enough to hold a sample's row
                        // and the row below it even after the window start is rounded down.
                        int blockSize = samplesPerSide * 4 * 2;
                        if (data.length != blockSize) {
                            data = new byte[blockSize];
                        }

                        // Step and bitmap size are fixed by the first readable tile; later tiles
                        // with other grid sizes reuse them.
                        if (bitmap == null) {
                            // 1 / (samplesPerSide * lonSpacing) is the number of output pixels one
                            // sample interval spans, and the step is raised to it. Example: 0.1
                            // degrees over 256 pixels gives lonSpacing ≈ 0.000392; with 1200
                            // intervals that is 1 / 0.47 ≈ 2.1, so the step is at least 2 before
                            // normalizeStep.
                            stepWidth = Math.max(stepWidth, (int) (1.0 / (samplesPerSide * lonSpacing)));
                            stepWidth = normalizeStep(stepWidth);
                            stepHeight = Math.max(stepHeight, (int) (1.0 / (samplesPerSide * latSpacing)));
                            stepHeight = normalizeStep(stepHeight);
                            // The bitmap is dimension / step pixels per side, cleared to fully
                            // transparent so pixels never written stay clear.
                            bitmap = BitmapUtils.createBitmap(dimension / stepWidth, dimension / stepHeight, Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(0);
                        }

                        // Distances spanned by one sample interval north-south and east-west,
                        // measured at the area's top-left corner and passed to the shading, slope
                        // and relief functions.
                        float tileNeighborLat = (float) GeoUtils.distance(maxLat, minLon, 1.0 / samplesPerSide + maxLat, minLon);
                        float tileNeighborLon = (float) GeoUtils.distance(maxLat, minLon, maxLat, minLon + 1.0 / samplesPerSide);
                        // data holds the file bytes from dataOffset up to dataEnd
                        long dataEnd = -1L;
                        // Walks the span row by row, moving tileStartLat south for each row.
                        // dataEnd starting at -1 forces a read for the first pixel of every tile,
                        // because dataOffset still refers to the previous file.
                        int y = tile.rowStart;
                        int deltaY = stepHeight;
                        rows:
                        while (y < tile.rowEnd) {
                            int x = tile.colStart;
                            int deltaX = stepWidth;
                            while (true) {
                                try {
                                    // Fractional sample row (from the north edge) and column (from
                                    // the west edge) of the current pixel; truncating them gives
                                    // the cell's top-left sample. For example, tileStartLat 45.5
                                    // in tile 45 with 1200 intervals gives row 600.0.
                                    float pixelIndex = (float) ((tile.latDeg + 1 - tileStartLat) * samplesPerSide);
                                    float pixelIndexX = (float) ((tileStartLon - tile.lonDeg) * samplesPerSide);
                                    long pixelRow = (long) pixelIndex;
                                    long pixelCol = (long) pixelIndexX;
                                    // Byte offsets of the cell's top-left, top-right, bottom-left
                                    // and bottom-right samples; on the last column or row they
                                    // fall back to a sample already in the cell.
                                    long fileOffset = (pixelRow * 2L * (samplesPerSide + 1L)) + (pixelCol * 2L);
                                    long fileOffset2 = pixelCol < samplesPerSide ? fileOffset + 2L : fileOffset;
                                    long fileOffset3 = pixelRow < samplesPerSide ? (pixelRow + 1L) * 2L * (samplesPerSide + 1L) + pixelCol * 2L : fileOffset;
                                    long fileOffset4 = pixelCol < samplesPerSide ? fileOffset3 + 2L : fileOffset3;

                                    // Refills the window when any of the four samples lies outside
                                    // it. The start is rounded down to a multiple of
                                    // samplesPerSide, and dataEnd comes from the byte count read
                                    // actually returned, which is smaller near the end of the
                                    // file.
                                    if (fileOffset < dataOffset || fileOffset4 > dataEnd - 1L) {
                                        dataOffset = fileOffset / samplesPerSide * samplesPerSide;
                                        randomAccessFile.seek(dataOffset);
                                        dataEnd = randomAccessFile.read(data) + dataOffset;
                                    }

                                    int idx;
                                    // Big-endian signed 16-bit decode: the high byte keeps its
                                    // sign through the shift, and the low byte is masked to
                                    // 0..255. Bytes 0x01 0x2C give 300; 0xFF 0xFE give -2.
                                    int lat1 = data[(int) (fileOffset - dataOffset)] << 8 | (data[(int) (fileOffset + 1L - dataOffset)] & 0xFF);
                                    int lat2 = data[(int) (fileOffset2 - dataOffset)] << 8 | (data[(int) (fileOffset2 + 1L - dataOffset)] & 0xFF);
                                    int lon1 = data[(int) (fileOffset3 - dataOffset)] << 8 | (data[(int) (fileOffset3 + 1L - dataOffset)] & 0xFF);
                                    int lon2 = data[(int) (fileOffset4 - dataOffset)] << 8 | (data[(int) (fileOffset4 + 1L - dataOffset)] & 0xFF);
                                    // A cell counts as data only when all four samples exceed
                                    // -9999. Otherwise the three assignments make all four equal
                                    // to the bottom-left sample, so the cell is drawn flat and
                                    // does not set hasTile.
                                    if (lon1 > -9999.0f && lon2 > -9999.0f && lat2 > -9999.0f && lat1 > -9999.0f) {
                                        hasTile = true;
                                    } else {
                                        lat1 = lon1;
                                        lon2 = lat1;
                                        lat2 = lat1;
                                    }

                                    // The colour functions receive the bottom-left, top-left,
                                    // bottom-right and top-right samples, then the eastward
                                    // fraction within the cell, the northward fraction up from the
                                    // bottom row, and the two cell distances.
                                    if (mode == 0) {
                                        idx = computeHillshade(lon1, lat1, lon2, lat2, pixelIndexX - pixelCol, 1.0f - pixelIndex + pixelRow, tileNeighborLon, tileNeighborLat);
                                        // The hillshade result is a grey level copied into the
                                        // red, green and blue bytes under the chosen alpha.
                                        idx = alpha | (idx << 16) | (idx << 8) | idx;
                                    } else if (mode == 1) {
                                        double interpolated = computeSlope(lon1, lat1, lon2, lat2, pixelIndexX - pixelCol, 1.0f - pixelIndex + pixelRow, tileNeighborLon, tileNeighborLat);
                                        // The settings flag chooses between two slope colour
                                        // schemes; both receive the raw alphaValue.
                                        if (Aplicacion.instance.config.alternateSlopeColors) {
                                            idx = slopeColorAlternate(alphaValue, interpolated);
                                        } else {
                                            idx = slopeColor(alphaValue, interpolated);
                                        }
                                    } else {
                                        idx = computeReliefColor(lon1, lat1, lon2, lat2, pixelIndexX - pixelCol, 1.0f - pixelIndex + pixelRow, tileNeighborLon, tileNeighborLat);
                                    }

                                    // Output coordinates are divided by the step, so with step 2,
                                    // pixel (6, 4) lands at (3, 2).
                                    bitmap.setPixel(x / stepWidth, y / stepHeight, idx);
                                } catch (Exception ignored) {
                                    // Any failure for a pixel, including an index outside the
                                    // window after a short read, paints it with the transparent
                                    // colour instead of ending the tile.
                                    bitmap.setPixel(x / stepWidth, y / stepHeight, transparent);
                                }

                                // At the span's last column the row is done, and the last row ends
                                // the span. Otherwise y moves on by the step but is clamped to
                                // rowEnd - 1, so the bottom row is always sampled; deltaY is the
                                // distance actually moved, which keeps latitude in step with y.
                                if (x == tile.colEnd - 1) {
                                    if (y == tile.rowEnd - 1) {
                                        break rows;
                                    }
                                    int nextY = y + stepHeight;
                                    if (nextY >= tile.rowEnd) {
                                        // Example: with rowEnd 10, stepHeight 4 and y 8, nextY is
                                        // 12, deltaY = 4 - 12 + 10 - 1 = 1, and y becomes 9.
                                        deltaY = stepHeight - nextY + tile.rowEnd - 1;
                                        y = tile.rowEnd - 1;
                                    } else {
                                        y = nextY;
                                    }

                                    // Latitude falls by the rows moved and longitude restarts at
                                    // the span's west start; continue rows re-enters the outer
                                    // loop, which resets x and deltaX.
                                    tileStartLat -= deltaY * latSpacing;
                                    tileStartLon = tile.startLon;
                                    continue rows;
                                }
                                // Columns advance the same way, clamped to colEnd - 1 with deltaX
                                // as the real step, so colStart 0, colEnd 10 and step 4 visit 0,
                                // 4, 8 and 9.
                                int nextX = x + stepWidth;
                                if (nextX >= tile.colEnd) {
                                    deltaX = stepWidth - nextX + tile.colEnd - 1;
                                    x = tile.colEnd - 1;
                                } else {
                                    x = nextX;
                                }
                                tileStartLon = tileStartLon + (deltaX * lonSpacing);
                            }
                        }
                    }
                    // Skips the reset below, so this tile's file stays referenced and is closed at
                    // the next iteration or after the loop. Only missing or tiny files fall
                    // through to the reset.
                    continue;
                }
            }
            randomAccessFile = null;
        }

        closeQuietly(randomAccessFile);
        // A bitmap built at a coarser step is scaled with filtering to the full dimension. With no
        // valid cell the result is null, even if a bitmap was allocated.
        if (hasTile) {
            if (stepHeight > 1 || stepWidth > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, true);
            }
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * The interpolate flag is not used; the result is always getElevation's, which is interpolated
     * when the neighbours are valid.
     */
    public float sampleElevation(double lat, double lon, boolean interpolate) {
        return getElevation(lat, lon);
    }

    /**
     * Fills grid[x][y] with one elevation per pixel, in the same dimension × dimension layout
     * renderTile uses, for every column and for rows minRow up to but excluding maxRow. Returns
     * the largest value written, or 0 when none is above 0. The grid is indexed column first and
     * must hold dimension columns and at least maxRow rows.
     */
    public float fillElevationGrid(float[][] grid, int minRow, int maxRow, int dimension, double minLat, double maxLat, double minLon, double maxLon) {
        float maxElevation = 0.0f;
        byte[] data = new byte[0];
        double latSpacing = (maxLat - minLat) / (dimension - 1);
        double lonSpacing = (maxLon - minLon) / (dimension - 1);
        long dataOffset = 0L;
        RandomAccessFile randomAccessFile = null;

        for (TileSpan tile : (List<TileSpan>) tilesCovering(dimension, minLat, maxLat, minLon, maxLon)) {
            closeQuietly(randomAccessFile);
            // Unlike the renderers, the hemisphere letters come from the integer tile degrees, so
            // tile 0 gives N/E and tile -1 gives S/W directly.
            String tileName = String.format(Locale.US, "%c%02d%c%03d.HGT", tile.latDeg >= 0 ? 'N' : 'S', Math.abs(tile.latDeg), tile.lonDeg >= 0 ? 'E' : 'W', Math.abs(tile.lonDeg));
            File file = new File(Aplicacion.instance.config.message, tileName);
            if (file.exists()) {
                long fileSize = file.length();
                if (fileSize > 15L) {
                    randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(file, "r");
                    } catch (FileNotFoundException ignored) {
                    }
                    if (randomAccessFile != null) {
                        int samplesPerSide = SqrtUtils.sqrt(BigInteger.valueOf(fileSize / 2L), RoundingMode.DOWN).intValue() - 1;
                        int blockSize = samplesPerSide * 4 * 2;
                        if (data.length != blockSize) {
                            data = new byte[blockSize];
                        }

                        long dataEnd = -1L;
                        // Rows are clipped to [minRow, maxRow), so one call can fill a band of the
                        // grid. Each row's latitude is computed from its distance to the span's
                        // first row rather than accumulated.
                        for (int y = Math.max(tile.rowStart, minRow); y < tile.rowEnd && y < maxRow; y++) {
                            double lon = tile.startLon;
                            double lat = tile.startLat - ((y - tile.rowStart) * latSpacing);

                            // Every column is sampled, with no step, moving east by lonSpacing per
                            // pixel.
                            for (int x = tile.colStart; x < tile.colEnd; x++) {
                                try {
                                    float pixelIndex = (float) ((tile.latDeg + 1 - lat) * samplesPerSide);
                                    float pixelIndexX = (float) ((lon - tile.lonDeg) * samplesPerSide);

                                    long pixelRow = (long) pixelIndex;
                                    long pixelCol = (long) pixelIndexX;
                                    long fileOffset = (pixelRow * 2L * (samplesPerSide + 1L)) + (pixelCol * 2L);
                                    long fileOffset2 = pixelCol < samplesPerSide ? fileOffset + 2L : fileOffset;
                                    long fileOffset3 = pixelRow < samplesPerSide ? (pixelRow + 1L) * 2L * (samplesPerSide + 1L) + pixelCol * 2L : fileOffset;
                                    long fileOffset4 = pixelCol < samplesPerSide ? fileOffset3 + 2L : fileOffset3;

                                    // Same window refill as renderTile: the read starts at
                                    // fileOffset rounded down to a multiple of samplesPerSide, and
                                    // dataEnd is set from the byte count actually read.
                                    if (fileOffset < dataOffset || fileOffset4 > dataEnd - 1L) {
                                        dataOffset = fileOffset / samplesPerSide * samplesPerSide;
                                        randomAccessFile.seek(dataOffset);
                                        dataEnd = dataOffset + randomAccessFile.read(data);
                                    }

                                    // a and b are the top-left and top-right samples, c and d the
                                    // bottom-left and bottom-right, decoded big-endian as in
                                    // renderTile.
                                    int a = data[(int) (fileOffset - dataOffset)] << 8 | (data[(int) (fileOffset + 1L - dataOffset)] & 0xFF);
                                    int b = data[(int) (fileOffset2 - dataOffset)] << 8 | (data[(int) (fileOffset2 + 1L - dataOffset)] & 0xFF);
                                    int c = data[(int) (fileOffset3 - dataOffset)] << 8 | (data[(int) (fileOffset3 + 1L - dataOffset)] & 0xFF);
                                    int d = data[(int) (fileOffset4 - dataOffset)] << 8 | (data[(int) (fileOffset4 + 1L - dataOffset)] & 0xFF);
                                    // If any sample is at or below -9999, all four become the
                                    // bottom-left value c, so the cell is level before
                                    // interpolation.
                                    if (c <= -9999.0f || d <= -9999.0f || b <= -9999.0f || a <= -9999.0f) {
                                        a = c;
                                        b = a;
                                        d = a;
                                    }

                                    // Passes bottom-left, top-left, bottom-right and top-right,
                                    // then the east and north fractions, in the same order the
                                    // shading functions use.
                                    float elevation = interpolate(c, a, d, b, pixelIndexX - pixelCol, 1.0f - (pixelIndex - pixelRow));
                                    // Negative results are stored as 0, so -9999 written here
                                    // marks only a pixel whose read threw; pixels in missing tiles
                                    // are left untouched.
                                    if (elevation < 0.0f) {
                                        elevation = 0.0f;
                                    }

                                    grid[x][y] = elevation;
                                    if (elevation > maxElevation) {
                                        maxElevation = elevation;
                                    }
                                } catch (Exception ignored) {
                                    grid[x][y] = -9999.0f;
                                }

                                lon += lonSpacing;
                            }
                        }
                    }
                    continue;
                }
            }
            randomAccessFile = null;
        }

        closeQuietly(randomAccessFile);
        return maxElevation;
    }

    public Bitmap renderRelief(int dimension, double minLat, double maxLat, double minLon, double maxLon, int alpha) {
        // Relief colours are mode 2 of renderTile.
        return renderTile(2, dimension, minLat, maxLat, minLon, maxLon, alpha);
    }

    /**
     * Floor for degrees: the cast truncates toward zero, so negative non-integers need one
     * subtracted. 3.7 gives 3, -0.5 gives -1, and -2.0 stays -2.
     */
    public final int floorDegree(double value) {
        return (int) value - (((value >= 0.0) || ((int) value == value)) ? 0 : 1);
    }

    /**
     * Splits a dimension × dimension pixel square over [minLat, maxLat] × [minLon, maxLon] into
     * one TileSpan per 1×1 degree tile it touches. Spans come in rows of tiles from the northern
     * tile southward, west to east within a row. Returns an empty list when either range is empty
     * or reversed.
     */
    public final List tilesCovering(int dimension, double minLat, double maxLat, double minLon, double maxLon) {
        ArrayList<TileSpan> tiles = new ArrayList<TileSpan>();
        if (minLat >= maxLat || minLon >= maxLon) {
            return tiles;
        }

        int latTile = floorDegree(maxLat);
        int lonTile = floorDegree(minLon);
        int endLatTile = floorDegree(minLat);
        int endLonTile = floorDegree(maxLon);
        int x = 0;
        int y = 0;
        // End column of the first tile's span is the pixel where its east edge falls. Example:
        // dimension 256 over 7.5..8.5 gives tiles 7 and 8 and maxCol 256 * 0.5 / 1 = 128; when one
        // tile covers the whole width, the span ends at dimension.
        int maxCol = (endLonTile == lonTile) ? dimension : (int) (dimension * (lonTile + 1 - minLon) / (maxLon - minLon));
        // End row of the northern tile's span, found the same way from its south edge: 256 pixels
        // over 45.75..46.25 give maxRow 256 * 0.25 / 0.5 = 128.
        int maxRow = (endLatTile == latTile) ? dimension : (int) (dimension * (maxLat - latTile) / (maxLat - minLat));
        double startLat = maxLat;
        double startLon = minLon;

        while (true) {
            TileSpan tile = new TileSpan();
            tile.colStart = x;
            tile.rowStart = y;
            tile.colEnd = maxCol;
            tile.rowEnd = maxRow;
            tile.latDeg = latTile;
            tile.lonDeg = lonTile;
            tile.startLat = startLat;
            tile.startLon = startLon;
            tiles.add(tile);

            // Steps to the next tile east; its span starts where the previous span ended, and its
            // start longitude is the tile's west edge.
            boolean movedLat = false;
            int nextLonTile = lonTile + 1;
            if (nextLonTile <= endLonTile) {
                int nextMaxCol = (endLonTile == nextLonTile) ? dimension : (int) (dimension * (nextLonTile + 1 - minLon) / (maxLon - minLon));
                x = maxCol;
                lonTile = nextLonTile;
                startLon = nextLonTile;
                // If the next span would have no columns, the row of tiles is treated as finished
                // and the walk moves south.
                if (maxCol == nextMaxCol) {
                    maxCol = nextMaxCol;
                    movedLat = true;
                } else {
                    maxCol = nextMaxCol;
                }
            } else {
                lonTile = nextLonTile;
                movedLat = true;
            }

            // For a new row of tiles, columns restart from the western tile and the new row starts
            // where the previous row ended. The walk stops once it passes the southern tile.
            if (movedLat) {
                lonTile = floorDegree(minLon);
                maxCol = (endLonTile == lonTile) ? dimension : (int) (dimension * (lonTile + 1 - minLon) / (maxLon - minLon));
                latTile--;
                if (latTile < endLatTile) {
                    return tiles;
                }

                // Start latitude just below the tile's north edge, inside the tile. For tile -1 it
                // is slightly negative, so renderTile's sign test gives S, not N, and (latDeg + 1
                // - startLat) * samples truncates to row 0.
                startLat = latTile + 0.99999999999;
                y = maxRow;
                maxRow = (endLatTile == latTile) ? dimension : (int) (dimension * (maxLat - latTile) / (maxLat - minLat));
                x = 0;
                startLon = minLon;
            }
        }
    }

    /**
     * Lists .hgt/.HGT files in the tile directory and returns one Coverage.Tile per file, with its
     * corners set from the name; the list is empty when the directory cannot be listed. Names must
     * follow the seven-character pattern, or substring or parseDouble throws out of the method.
     */
    public List listTiles() {
        ArrayList<Coverage.Tile> tiles = new ArrayList<>();
        File[] files = new File(Aplicacion.instance.config.message).listFiles((dir, name) -> isHgtFile(dir, name));
        if (files != null) {
            for (File file : files) {
                Coverage.Tile tile = new Coverage.Tile();
                tiles.add(tile);
                String name = file.getName();
                String latSign = name.substring(0, 1);
                String latString = name.substring(1, 3);
                String lonSign = name.substring(3, 4);
                String lonString = name.substring(4, 7);
                // N or E in any case counts as positive and any other letter as negative, so
                // S01W002 gives lat -1 and lon -2, a tile spanning -1..0 and -2..-1.
                double lat = Double.parseDouble(latString) * (latSign.equalsIgnoreCase("N") ? 1.0 : -1.0);
                tile.bottomRightLat = lat;
                // Latitude + 1 is the north edge, and longitude + 1 the east edge, of the 1×1
                // degree tile.
                tile.topLeftLat = lat + 1.0;
                tile.topRightLat = lat + 1.0;
                tile.bottomLeftLat = lat;
                double lon = Double.parseDouble(lonString) * (lonSign.equalsIgnoreCase("E") ? 1.0 : -1.0);
                tile.topLeftLon = lon;
                tile.bottomRightLon = lon + 1.0;
                tile.topRightLon = 1.0 + lon;
                tile.bottomLeftLon = lon;
                tile.name = name;
            }
        }
        return tiles;
    }

    /**
     * Grey hillshade is mode 0 of renderTile.
     */
    public Bitmap renderGrayscale(int dimension, double minLat, double maxLat, double minLon, double maxLon, int alpha) {
        return renderTile(0, dimension, minLat, maxLat, minLon, maxLon, alpha);
    }

    /**
     * Finds the highest and lowest valid samples within radiusMeters of the centre, returned as
     * {highLat, highLon, highElevation, lowLat, lowLon, lowElevation}. The starting {0, 0, -9999,
     * 0, 0, Double.MAX_VALUE} comes back unchanged when nothing qualifies. Any missing, tiny or
     * unreadable tile discards what was found so far.
     */
    public double[] findExtremes(double centerLat, double centerLon, double radiusMeters) {
        double[] extremes = new double[]{0.0, 0.0, -9999.0, 0.0, 0.0, Double.MAX_VALUE};
        // Bounding box from the points at the radius along bearings 0, 180, 270 and 90; minLat
        // holds the northern latitude and maxLat the southern one.
        double[] top = GeoUtils.destination(centerLat, centerLon, 0.0, radiusMeters);
        double[] bottom = GeoUtils.destination(centerLat, centerLon, 180.0, radiusMeters);
        double[] left = GeoUtils.destination(centerLat, centerLon, 270.0, radiusMeters);
        double[] right = GeoUtils.destination(centerLat, centerLon, 90.0, radiusMeters);
        double minLat = top[0];
        double maxLat = bottom[0];
        double minLon = left[1];
        double maxLon = right[1];

        // Boxes that straddle the equator or the prime meridian are not scanned and return the
        // default. This keeps every tile in one hemisphere, so minLat and minLon supply the name
        // letters below.
        if (minLat * maxLat < 0.0 || maxLon * minLon < 0.0) {
            return extremes;
        }

        int minLatTile = floorDegree(minLat);
        int maxLatTile = floorDegree(maxLat);
        int minLonTile = floorDegree(minLon);
        int maxLonTile = floorDegree(maxLon);
        byte[] data = new byte[0];
        RandomAccessFile randomAccessFile = null;

        // Visits every tile under the box, south to north and west to east; min and max are needed
        // because minLat is the northern edge.
        for (int latTile = Math.min(minLatTile, maxLatTile); latTile <= Math.max(minLatTile, maxLatTile); latTile++) {
            for (int lonTile = Math.min(minLonTile, maxLonTile); lonTile <= Math.max(minLonTile, maxLonTile); lonTile++) {
                closeQuietly(randomAccessFile);
                String tileName = String.format(Locale.US, "%c%02d%c%03d.HGT", minLat >= 0.0 ? 'N' : 'S', Math.abs(latTile), minLon >= 0.0 ? 'E' : 'W', Math.abs(lonTile));
                File file = new File(Aplicacion.instance.config.message, tileName);
                if (!file.exists()) {
                    return new double[]{0.0, 0.0, -9999.0, 0.0, 0.0, Double.MAX_VALUE};
                }
                long fileSize = file.length();
                if (fileSize <= 15L) {
                    return new double[]{0.0, 0.0, -9999.0, 0.0, 0.0, Double.MAX_VALUE};
                }

                randomAccessFile = null;
                try {
                    randomAccessFile = new RandomAccessFile(file, "r");
                } catch (Exception ignored) {
                }
                if (randomAccessFile == null) {
                    return new double[]{0.0, 0.0, -9999.0, 0.0, 0.0, Double.MAX_VALUE};
                }

                int samplesPerSide = SqrtUtils.sqrt(BigInteger.valueOf(fileSize / 2L), RoundingMode.DOWN).intValue() - 1;
                // Buffer for one full row of samplesPerSide + 1 samples.
                int blockSize = (samplesPerSide + 1) * 2;
                if (data.length != blockSize) {
                    data = new byte[blockSize];
                }

                // colStart is the byte offset of the first column inside the box, and colEnd that
                // of the last once doubled on the next line. A box reaching past the tile's west
                // or east edge uses column 0 or samplesPerSide.
                long colStart = minLon <= lonTile ? 0L : (long) ((minLon - lonTile) * samplesPerSide) * 2L;
                long colEnd = maxLon >= lonTile + 1 ? samplesPerSide : (long) ((maxLon - lonTile) * samplesPerSide);
                colEnd *= 2L;
                // Rows counted from the north edge: rowStart comes from the box's northern
                // latitude and rowEnd from its southern one, each scaled by samplesPerSide + 1, or
                // the first and last rows when the box extends beyond the tile. The scan includes
                // both ends.
                long rowStart = minLat >= latTile + 1 ? 0L : (long) ((samplesPerSide + 1L) * ((latTile + 1) - minLat));
                long rowEnd = maxLat <= latTile ? samplesPerSide : (long) ((samplesPerSide + 1L) * ((latTile + 1) - maxLat));

                while (rowStart <= rowEnd) {
                    try {
                        // Reads from the first wanted column to the end of the row, then walks
                        // byte offsets below colEnd - colStart two at a time.
                        randomAccessFile.seek(colStart + (rowStart * (samplesPerSide + 1) * 2L));
                        randomAccessFile.read(data, 0, (int) (((samplesPerSide + 1) * 2L) - colStart));
                        for (long offset = 0L; offset < colEnd - colStart; offset += 2L) {
                            double value = data[(int) offset] << 8 | (data[(int) (offset + 1L)] & 0xFF);
                            // Samples at or below -9999 are ignored. A candidate replaces the
                            // current extreme only if its position lies within radiusMeters of the
                            // centre, so the result comes from the circle, not the box.
                            if (value > -9999.0) {
                                if (value > extremes[2]) {
                                    // Each row is 1 / samplesPerSide degrees south of the north
                                    // edge and each column the same east of the west edge. With
                                    // 1200 intervals, tile 45 and row 600 give 45.5; colStart 600
                                    // bytes and offset 20 give column 310, lon tile + 0.2583.
                                    double tileLat = (latTile + 1) - (1.0 / samplesPerSide) * rowStart;
                                    double tileLon = (1.0 / samplesPerSide) * (offset / 2L + colStart / 2L) + lonTile;
                                    if (GeoUtils.distance(tileLat, tileLon, centerLat, centerLon) <= radiusMeters) {
                                        extremes[2] = value;
                                        extremes[0] = tileLat;
                                        extremes[1] = tileLon;
                                    }
                                }

                                if (value < extremes[5]) {
                                    double tileLat = (latTile + 1) - (1.0 / samplesPerSide) * rowStart;
                                    double tileLon = (1.0 / samplesPerSide) * (offset / 2L + colStart / 2L) + lonTile;
                                    if (GeoUtils.distance(tileLat, tileLon, centerLat, centerLon) <= radiusMeters) {
                                        extremes[5] = value;
                                        extremes[3] = tileLat;
                                        extremes[4] = tileLon;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Any read or decode failure closes the file and returns the default
                        // result.
                        closeQuietly(randomAccessFile);
                        return new double[]{0.0, 0.0, -9999.0, 0.0, 0.0, Double.MAX_VALUE};
                    }
                    rowStart++;
                }
            }
        }

        closeQuietly(randomAccessFile);
        return extremes;
    }

    /**
     * Colours each sampled pixel from the palette by the single sample at or north-west of it,
     * with no interpolation or void check, using the same tiling, step and window scheme as
     * renderTile. Returns null only when no window was ever read.
     */
    public Bitmap renderPalette(int dimension, double minLat, double maxLat, double minLon, double maxLon, int alpha) {
        if (palette == null) {
            ElevationSource.initPalette();
        }

        // White at the given alpha; ANDed with a palette entry, it keeps the entry's RGB and only
        // the alpha bits set in both.
        int transparent = (alpha << 24) + 16777215;
        int stepWidth = Aplicacion.instance.config.demSamplingStep;
        int stepHeight = stepWidth;
        boolean hasTile = false;
        Bitmap bitmap = null;
        RandomAccessFile randomAccessFile = null;
        byte[] data = new byte[0];
        long dataOffset = 0L;
        double latSpacing = (maxLat - minLat) / (dimension - 1);
        double lonSpacing = (maxLon - minLon) / (dimension - 1);

        for (TileSpan tile : (List<TileSpan>) tilesCovering(dimension, minLat, maxLat, minLon, maxLon)) {
            double tileStartLat = tile.startLat;
            double tileStartLon = tile.startLon;
            closeQuietly(randomAccessFile);
            String tileName = String.format(Locale.US, "%c%02d%c%03d.HGT", tileStartLat >= 0.0 ? 'N' : 'S', Math.abs(tile.latDeg), tileStartLon >= 0.0 ? 'E' : 'W', Math.abs(tile.lonDeg));
            File file = new File(Aplicacion.instance.config.message, tileName);
            if (file.exists()) {
                long fileSize = file.length();
                if (fileSize > 15L) {
                    randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(file, "r");
                    } catch (FileNotFoundException ignored) {
                    }
                    if (randomAccessFile != null) {
                        int samplesPerSide = SqrtUtils.sqrt(BigInteger.valueOf(fileSize / 2L), RoundingMode.DOWN).intValue() - 1;
                        int blockSize = samplesPerSide * 4 * 2;
                        if (data.length != blockSize) {
                            data = new byte[blockSize];
                        }

                        if (bitmap == null) {
                            stepWidth = Math.max(stepWidth, (int) (1.0 / (samplesPerSide * lonSpacing)));
                            stepWidth = normalizeStep(stepWidth);
                            stepHeight = Math.max(stepHeight, (int) (1.0 / (samplesPerSide * latSpacing)));
                            stepHeight = normalizeStep(stepHeight);
                            bitmap = BitmapUtils.createBitmap(dimension / stepWidth, dimension / stepHeight, Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(0);
                        }

                        // data holds the file bytes from dataOffset up to dataEnd
                        long dataEnd = -1L;
                        int y = tile.rowStart;
                        int deltaY = stepHeight;
                        rows:
                        while (y < tile.rowEnd) {
                            int x = tile.colStart;
                            int deltaX = stepWidth;
                            while (true) {
                                try {
                                    float pixelIndex = (float) ((tile.latDeg + 1 - tileStartLat) * samplesPerSide);
                                    // Byte offset of the sample at the truncated row and column:
                                    // two bytes per sample, samplesPerSide + 1 samples per row.
                                    long fileOffset = (long) pixelIndex * 2L * (samplesPerSide + 1L) + (long) (float) ((tileStartLon - tile.lonDeg) * samplesPerSide) * 2L;
                                    // Refills when the offset leaves the window, reading from
                                    // fileOffset rounded down to a multiple of samplesPerSide. Any
                                    // refill marks the bitmap as having data.
                                    if (fileOffset < dataOffset || fileOffset > dataEnd - 1L) {
                                        dataOffset = fileOffset / samplesPerSide * samplesPerSide;
                                        dataEnd = dataOffset + samplesPerSide * 4L;
                                        randomAccessFile.seek(dataOffset);
                                        dataEnd = dataOffset + randomAccessFile.read(data);
                                        hasTile = true;
                                    }

                                    int index = (int) (fileOffset - dataOffset);
                                    float value = data[index] << 8 | (data[index + 1] & 0xFF);
                                    // Palette index: the elevation above config.gamma, scaled so
                                    // that config.heightScale spans the whole palette, then
                                    // clamped to its ends. Gamma 0, heightScale 4000 and 256
                                    // entries put 1000 at index 64.
                                    int color = (int) ((value - Aplicacion.instance.config.gamma) * palette.length / Aplicacion.instance.config.heightScale);
                                    if (color < 0) {
                                        color = 0;
                                    }
                                    if (color >= palette.length) {
                                        color = palette.length - 1;
                                    }

                                    bitmap.setPixel(x / stepWidth, y / stepHeight, transparent & palette[color]);
                                } catch (Exception ignored) {
                                    // Failures paint the transparent white colour, as in
                                    // renderTile.
                                    bitmap.setPixel(x / stepWidth, y / stepHeight, transparent);
                                }

                                // Row and column stepping is identical to renderTile: clamping
                                // makes sure the last row and column of each span are sampled.
                                if (x == tile.colEnd - 1) {
                                    if (y == tile.rowEnd - 1) {
                                        break rows;
                                    }
                                    int nextY = y + stepHeight;
                                    if (nextY >= tile.rowEnd) {
                                        deltaY = stepHeight - nextY + tile.rowEnd - 1;
                                        y = tile.rowEnd - 1;
                                    } else {
                                        y = nextY;
                                    }

                                    tileStartLat -= deltaY * latSpacing;
                                    tileStartLon = tile.startLon;
                                    continue rows;
                                }
                                int nextX = x + stepWidth;
                                if (nextX >= tile.colEnd) {
                                    deltaX = stepWidth - nextX + tile.colEnd - 1;
                                    x = tile.colEnd - 1;
                                } else {
                                    x = nextX;
                                }
                                tileStartLon = tileStartLon + (deltaX * lonSpacing);
                            }
                        }
                    }
                    continue;
                }
            }
            randomAccessFile = null;
        }

        closeQuietly(randomAccessFile);
        // Scaled up when sampled at a coarser step; null when no tile data was read.
        if (hasTile) {
            if (stepHeight > 1 || stepWidth > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, true);
            }
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    public Bitmap renderColorRamp(int dimension, double minLat, double maxLat, double minLon, double maxLon, int alpha) {
        // Slope colours are mode 1 of renderTile.
        return renderTile(1, dimension, minLat, maxLat, minLon, maxLon, alpha);
    }

    /**
     * Pixel rectangle of the output that falls in one degree tile, built by tilesCovering and
     * walked by the renderers and fillElevationGrid.
     */
    public static class TileSpan {
        /**
         * Coordinate of the span's first (top-left) pixel; for tiles after the first it sits at or
         * just inside the tile's west or north edge.
         */
        public double startLat;
        public double startLon;
        /**
         * Integer south-west corner of the tile, as floorDegree gives it.
         */
        public int latDeg;
        public int lonDeg;
        /**
         * Output pixel rows and columns of the span, start inclusive and end exclusive.
         */
        public int rowStart;
        public int rowEnd;
        public int colStart;
        public int colEnd;

        public TileSpan() {
        }
    }
}
