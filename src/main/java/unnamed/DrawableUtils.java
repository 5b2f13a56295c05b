package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Utilidad para obtener Drawables teñidos.
 */
public abstract class DrawableUtils {

    /**
     * Obtiene un Drawable desde un recurso y le aplica un tinte.
     * 
     * @param drawableRes El ID del recurso drawable.
     * @param tint El colo del tinte.
     * @return El Drawable teñido, o null si no se encuentra.
     */
    public static Drawable getTintedDrawable(int drawableRes, int tint) {
        // Resource id 0 returns null without a lookup.
        if (drawableRes == 0) return null;
        
        // The resource is resolved with the application instance as context.
        Context ctx = Aplicacion.instance;
        
        // Usar ContextCompat para obtener el Drawable asociado al recurso
        Drawable d = ContextCompat.getDrawable(ctx, drawableRes); 
        
        if (d != null) {
            // The tint is applied in place to the returned drawable.
            d = d.mutate();
            d.setTint(tint);
            // Nota importante: este drawable estará teñido.
        }
        
        return d;
    }

    /** Same as above with a tint list (config.iconTint). */
    public static Drawable getTintedDrawable(int drawableRes, android.content.res.ColorStateList tint) {
        if (drawableRes == 0) return null;
        Drawable d = ContextCompat.getDrawable(Aplicacion.instance, drawableRes);
        if (d != null) {
            d = d.mutate();
            d.setTintList(tint);
        }
        return d;
    }
}
