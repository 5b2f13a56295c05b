package org.mapsforge.android.maps.mapgenerator.tiledownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.core.Tile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.TileUrlFactory;

/**
 * Stand-in for mapsforge 0.3's TileDownloader: fetches the tile image from a tile server
 * (through the app's "tile_server_url" setting) and draws it into the bitmap.
 */
public abstract class TileDownloader implements MapGenerator {

    /** The tile's address on the server. */
    protected abstract String getTileUrl(Tile tile);

    @Override
    public boolean executeJob(MapGeneratorJob job, Bitmap bitmap) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(TileUrlFactory.redirect(getTileUrl(job.tile))).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(12000);
            try (InputStream in = c.getInputStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b == null) {
                    return false;
                }
                new Canvas(bitmap).drawBitmap(b, 0, 0, null);
                b.recycle();
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Override
    public void cleanup() {
    }
}
