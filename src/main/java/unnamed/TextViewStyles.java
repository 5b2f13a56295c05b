/*
 * Two reusable popup styles for a TextView, exposed as StyleAction lambdas that cast the passed
 * view and apply one of the two styling methods. Both methods share the text setup (single line,
 * middle ellipsis, centered, no font padding, inverse primary text color, size from a dimension).
 * They differ in size limits, gravity, margin, background and elevation.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class TextViewStyles {

    /**
     * The cast throws ClassCastException if the view passed in is not a TextView.
     */
    public static StyleAction compactPopupStyle = view -> applyCompactPopup((TextView) view);
    public static StyleAction md2PopupStyle = view -> applyMd2Popup((TextView) view);
    public  static void applyCompactPopup(TextView view) {
        Resources resources = view.getResources();
        int minSize = resources.getDimensionPixelSize(Dimens.afs_popup_min_size);
        // One dimension serves as both the minimum width and the minimum height.
        view.setMinimumWidth(minSize);
        view.setMinimumHeight(minSize);
        // The view must already carry FrameLayout.LayoutParams, or this cast throws; the params
        // are edited in place and then set back so the change is applied.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = 21;
        layoutParams.setMarginEnd(resources.getDimensionPixelOffset(Dimens.afs_popup_margin_end));
        view.setLayoutParams(layoutParams);
        Context context = view.getContext();
        view.setBackground(new MirroredDrawable(ThemeUtils.getTintedDrawable(Drawables.afs_popup_background, Attrs.colorControlActivated, context)));
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        view.setGravity(17);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setTextColor(ThemeUtils.getColorFromAttr(android.R.attr.textColorPrimaryInverse, context));
        view.setTextSize(0, resources.getDimensionPixelSize(Dimens.afs_popup_text_size));
    }
    public static void applyMd2Popup(TextView view) {
        Resources resources = view.getResources();
        view.setMinimumWidth(resources.getDimensionPixelSize(Dimens.afs_md2_popup_min_width));
        view.setMinimumHeight(resources.getDimensionPixelSize(Dimens.afs_md2_popup_min_height));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = 49;
        layoutParams.setMarginEnd(resources.getDimensionPixelOffset(Dimens.afs_md2_popup_margin_end));
        view.setLayoutParams(layoutParams);
        Context context = view.getContext();
        view.setBackground(new RoundedPopupBackground(context));
        // Elevation takes the dimension's pixel offset; the compact style sets none.
        view.setElevation(resources.getDimensionPixelOffset(Dimens.afs_md2_popup_elevation));
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        view.setGravity(17);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setTextColor(ThemeUtils.getColorFromAttr(android.R.attr.textColorPrimaryInverse, context));
        view.setTextSize(0, resources.getDimensionPixelSize(Dimens.afs_md2_popup_text_size));
    }
}
