/*
 * Forwards a click to RegularPolygonTool.handleShapeTypeClick together with the views, colors,
 * tint list and labels captured when the listener was built. The fields are final, so each
 * listener instance always passes the same objects, and the clicked view is passed as the last
 * argument.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

public final class ButtonClickListener2 implements View.OnClickListener {
    public final RegularPolygonTool owner;
    public final AppCompatImageButton button;
    public final int[] stateColors;
    public final ColorStateList tintList;
    public final TextView label;
    public final String[] labels;
    public final ImageButton iconButton;

    public ButtonClickListener2(RegularPolygonTool owner,
                                AppCompatImageButton button,
                                int[] stateColors,
                                ColorStateList tintList,
                                TextView label,
                                String[] labels,
                                ImageButton iconButton) {

        this.owner = owner;
        this.button = button;
        this.stateColors = stateColors;
        this.tintList = tintList;
        this.label = label;
        this.labels = labels;
        this.iconButton = iconButton;
    }

    @Override
    public final void onClick(View view) {
        // All captured state goes to one static handler, so the click behaviour lives in
        // RegularPolygonTool; the argument order must match that method's parameters.
        RegularPolygonTool.handleShapeTypeClick(
                this.owner,
                this.button,
                this.stateColors,
                this.tintList,
                this.label,
                this.labels,
                this.iconButton,
                view
        );
    }
}
