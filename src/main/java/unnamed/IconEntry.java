package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A waypoint type of the MarkerTypes table: its id, kind (0 a form, 1 built-in, 2 the user's own
 * type with an image file), name, description, icon and anchor (fractions of the icon's width and
 * height), and optionally a form the waypoint's details are filled in with.
 */
public class IconEntry {
    public static final String HREF_BASE = "http://www.trailviewer.example/icons/";

    public final int id;
    public final int typeId;
    public final int iconId;
    public final int kind;
    public final int type;
    public final String name;
    public final String typeName;
    /** The name written as a GPX sym. */
    public final String alias;
    /** The name the type's markers take as their alias (the same as alias). */
    public final String defaultWidth;
    public final String description;
    public final float verticalAnchor;
    public final float horizontalAnchor;
    public final float anchorX;
    public final float anchorY;
    /** Image file of a kind 2 type, or drawable name of a built-in one. */
    public final String imagePath;
    public String form;
    public WeakReference<Bitmap> bitmap;

    public IconEntry(int id, int kind, String name, String description, String imagePath, float verticalAnchor, float horizontalAnchor) {
        this.id = id;
        this.typeId = id;
        this.iconId = id;
        this.kind = kind;
        this.type = kind;
        this.name = name;
        this.typeName = name;
        this.alias = name;
        this.defaultWidth = name;
        this.description = description;
        this.imagePath = imagePath;
        this.verticalAnchor = verticalAnchor;
        this.horizontalAnchor = horizontalAnchor;
        this.anchorX = horizontalAnchor;
        this.anchorY = verticalAnchor;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getDefinition() {
        return form;
    }

    public String getImagePath() {
        return imagePath;
    }

    /** The icon's file when the type has one on the storage, else null. */
    public String getFilePath() {
        return kind == 2 && imagePath != null && new File(imagePath).exists() ? imagePath : null;
    }

    /** The icon's link for KML: its file name for the user's own types, else a link keyed by the id. */
    public String getHref() {
        String file = getFilePath();
        return file != null ? new File(file).getName() : HREF_BASE + id + ".png";
    }

    /** The icon, decoded on first use and kept while memory allows. */
    public synchronized Bitmap getBitmap() {
        Bitmap bm = bitmap != null ? bitmap.get() : null;
        if (bm != null && !bm.isRecycled()) {
            return bm;
        }
        bm = null;
        if (getFilePath() != null) {
            bm = BitmapFactory.decodeFile(imagePath);
        } else if (imagePath != null) {
            Aplicacion app = Aplicacion.instance;
            int res = app.getResources().getIdentifier(imagePath, "drawable", app.getPackageName());
            if (res != 0) {
                bm = BitmapFactory.decodeResource(app.getResources(), res);
            }
        }
        if (bm == null && kind != 1) {
            bm = MapOverlayItem.getTypeTable().getEntry(MarkerTypes.DEFAULT_ID).getBitmap();
        }
        bitmap = new WeakReference<>(bm);
        return bm;
    }
}
