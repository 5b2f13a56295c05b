package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * How tab pages move while swiped. Style 1 shrinks and fades the pages leaving the center (to 85%
 * and half alpha one page away); other styles slide them plainly.
 */
public class TabPageTransformer implements ViewPager2.PageTransformer {
	public final int style;

	public TabPageTransformer(int style) {
		this.style = style;
	}

	@Override
	public void transformPage(@NonNull View page, float position) {
		float off = Math.min(1f, Math.abs(position));
		if (style == 1) {
			float scale = 1f - 0.15f * off;
			page.setScaleX(scale);
			page.setScaleY(scale);
			page.setAlpha(1f - 0.5f * off);
		} else {
			page.setScaleX(1f);
			page.setScaleY(1f);
			page.setAlpha(1f);
		}
	}
}
