package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Exposes an icon together with its width, height, scale and checked state.
 */
public interface DrawableItem extends Scope2 {
	/**
	 * Returns the drawable of this element.
	 */
	public Drawable getIcon();

	public int getWidth();

	public int getHeight();

	public float getScale();

	public boolean isChecked();

}
