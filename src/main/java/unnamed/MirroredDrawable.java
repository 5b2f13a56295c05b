/*
 * Wraps another drawable and mirrors it horizontally when the layout direction is right-to-left,
 * swapping left and right padding and flipping the canvas around the bounds' center while drawing.
 * It always reports itself auto-mirrored and reports every layout direction change as needing a
 * redraw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapper;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * A 'mirror' drawable that flips its content horizontally in RTL layouts.
 */
public class MirroredDrawable extends DrawableWrapper {

    public MirroredDrawable(Drawable drawable) {
        super(drawable);
    }

    public final boolean isRtl() {
        // A value of 1 is View.LAYOUT_DIRECTION_RTL.
        return DrawableCompat.getLayoutDirection(this) == 1;
    }

    @Override
    public boolean getPadding(Rect rect) {
        boolean result = super.getPadding(rect);
        if (isRtl()) {
            int temp = rect.left;
            rect.left = rect.right;
            rect.right = temp;
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        if (isRtl()) {
            float x = getBounds().exactCenterX();
            // Scaling by -1 around the center maps x to 2c - x: with bounds 0 to 100, content
            // drawn at 10 lands at 90. The second identical scale undoes the first.
            canvas.scale(-1.0f, 1.0f, x, 0.0f);
            super.draw(canvas);
            canvas.scale(-1.0f, 1.0f, x, 0.0f);
            return;
        }
        super.draw(canvas);
    }

    @Override
    public boolean isAutoMirrored() {
        return true;
    }

    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        super.onLayoutDirectionChanged(layoutDirection);
        // Returning true tells the framework that the drawable changed and must be redrawn.
        return true;
    }
}
