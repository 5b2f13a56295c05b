/*
 * Animates ViewPager2 page changes. Position 0 is the current page, and -1 and 1 are one page
 * width to either side. Style 1 keeps the page on the left plain and fades and shrinks the page on
 * the right.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Page change animation of a ViewPager2: style 1 fades and shrinks the page leaving (depth),
 * any other style slides plainly.
 */
public class PageAnimationTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    public final int style;

    public PageAnimationTransformer(int style) {
        this.style = style;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        // Pages beyond one width are hidden. For styles other than 1, the visible pages are reset
        // to plain.
        if (style != 1 || position < -1 || position > 1) {
            page.setAlpha(position < -1 || position > 1 ? 0f : 1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            return;
        }
        if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1 - position);
            // The translation cancels the pager's own slide, so the page stays put while fading.
            // At 0.5: alpha 0.5, scale 0.875.
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
