package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Date;

/**
 * A marker drawn by the waypoint layer: its icon (built once and kept), where its label goes
 * beside it, the zooms it shows at (level to limit) and the map pixel it stands on.
 */
public class Overlay extends MapOverlayItem {
    public Bitmap icon;
    // The icon as last built; set to null to have it built again
    public Bitmap cachedIcon;
    // Label position, from the icon's top left corner
    public int labelX;
    public int labelY;
    public int minZoom;
    public int maxZoom;
    // Degrees the icon is turned by
    public float rotation;
    // Map pixel of the marker on the level shown
    public int screenX;
    public int screenY;

    public Overlay() {
        this(null, 0, 0, 0, 0, 0, null, 0, null, null);
    }

    public Overlay(Track track, int x, int y, double latitude, double longitude, float altitude, Date date, int zoomLevel, String title, String description) {
        super(track, x, y, latitude, longitude, altitude, date, zoomLevel, title, description);
        minZoom = level;
        maxZoom = limit;
    }

    public Overlay(Track track, int x, int y, double latitude, double longitude, float altitude, Date date, int zoomLevel, String title, String description, String alias) {
        super(track, x, y, latitude, longitude, altitude, date, zoomLevel, title, description, alias);
        minZoom = level;
        maxZoom = limit;
    }

    /** The text shown beside the marker: its title, else its name (a track item's name is its track's group). */
    public String getLabel() {
        return title != null && !title.isEmpty() ? title : name;
    }

    @Override
    public void updateBounds(CoefficientProvider coefficientProvider, int[] out) {
        super.updateBounds(coefficientProvider, out);
        screenX = x;
        screenY = y;
    }

    /**
     * Makes icon from the marker's bitmap (or the plain waypoint picture), faded by alpha, and
     * puts the label to the right of it; withLabel false leaves the label on the icon's anchor.
     */
    public void buildIcon(boolean withLabel) {
        minZoom = level;
        maxZoom = limit;
        if (cachedIcon == null || cachedIcon.isRecycled()) {
            Bitmap base = bitmap;
            if (base == null) {
                base = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_picture);
                setBitmap(base, true);
            }
            if (base != null && alpha < 1f) {
                Bitmap faded = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
                Paint p = new Paint();
                p.setAlpha((int) (alpha * 255));
                new Canvas(faded).drawBitmap(base, 0, 0, p);
                base = faded;
            }
            cachedIcon = base;
        }
        icon = cachedIcon;
        if (withLabel && icon != null) {
            // Right of the icon, on its vertical middle.
            labelX = icon.getWidth() + 2;
            labelY = icon.getHeight() / 2;
        } else {
            labelX = anchorX;
            labelY = anchorY;
        }
    }

    @Override
    public Overlay clone() {
        return (Overlay) super.clone();
    }
}
