package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Images of rendered tiles: the Mapsforge graphic factory (made once for the application) and the
 * Android bitmap of a rendered tile.
 */
public class GraphicsUtils {

    public static final GraphicFactory factory = createFactory();

    // The library's first instance has no context (symbols and patterns need one).
    private static GraphicFactory createFactory() {
        AndroidGraphicFactory.createInstance(Aplicacion.instance);
        return AndroidGraphicFactory.INSTANCE;
    }

    /**
     * A copy of the rendered tile's image (the map may recycle it), or null when nothing was
     * rendered.
     */
    public static Bitmap toBitmap(TaskEntry entry) {
        if (entry == null || entry.bitmap == null) {
            return null;
        }
        Bitmap b = AndroidGraphicFactory.getBitmap(entry.bitmap);
        return b.copy(b.getConfig(), false);
    }
}
