/*
 * Builds a dashboard cell from an inflated layout with a main value text and top and bottom
 * subtexts. The cell is sized from the shared cell dimensions in AppFonts and registered with the
 * application broadcaster under the key's id, so updateFromModel receives new field values.
 * Construction scales margins, widths and text sizes from the height factor. updateFromModel then
 * copies value, colour and subtexts from the field into the views.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

public class DashTextComponent extends DashComponent {

    public final TextView topView;
    public final TextView bottomView;
    public final View rootView;


    /**
     * Uses the dash_comp_new layout with a background of 0, so the layout's own background is left
     * in place.
     */
    public DashTextComponent(Context context, DataRegistry.DataKeys key, float scaleHeight, float scaleWidth, int paddingMode, int textColor) {
        this(context, key, R.layout.dash_comp_new, scaleHeight, scaleWidth, paddingMode, textColor, 0);
    }

    public DashTextComponent(Context context, DataRegistry.DataKeys key, int layoutId, float scaleHeight, float scaleWidth, int paddingMode, int textColor, int backgroundColor) {
        super(key);
        this.backgroundColor = backgroundColor;
        // Inflated without a parent, so the RelativeLayout params set below are its only size.
        rootView = View.inflate(context, layoutId, null);
        // Long-press handling, and the tag pointing back to this component, are only attached
        // while the dashboard is unlocked.
        if (!Aplicacion.instance.config.dashboardLocked) {
            rootView.setOnLongClickListener(longClickListener);
            rootView.setTag(this);
        }

        valueView = (TextView) rootView.findViewById(R.id.textView1);
        bottomView = (TextView) rootView.findViewById(R.id.textView3);
        topView = (TextView) rootView.findViewById(R.id.textView2);
        // Cell size in pixels is each scale factor times the AppFonts cell size, truncated by the
        // cast; for example 1.5 x 100 gives 150.
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(
                (int) (scaleWidth * AppFonts.cellWidth),
                (int) (scaleHeight * AppFonts.cellHeight)));

        // Resizing is skipped only for a unit-height cell whose key has subtexts. Otherwise the
        // value margin and subtext heights are scaled. For keys without subtexts, the subtext
        // widths become 3 * config.velocity instead of being scaled.
        if (scaleHeight != 1f || !key.hasSubtexts) {
            RelativeLayout.LayoutParams lp
                    = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
            lp.bottomMargin *= scaleHeight;
            valueView.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp2
                    = (RelativeLayout.LayoutParams) topView.getLayoutParams();
            lp2.height *= scaleHeight;
            lp2.width = key.hasSubtexts ? (int) (lp2.width * scaleHeight) : (int) (3 * app.config.velocity);
            topView.setLayoutParams(lp2);

            RelativeLayout.LayoutParams lp3
                    = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
            lp3.height *= scaleHeight;
            lp3.width = key.hasSubtexts ? (int) (lp3.width * scaleHeight) : (int) (3 * app.config.velocity);
            bottomView.setLayoutParams(lp3);
        }

        Typeface tf = AppFonts.typeface;
        topView.setTypeface(tf);
        bottomView.setTypeface(tf);
        valueView.setTypeface(tf);

        bottomView.setTextColor(textColor);
        valueView.setTextColor(textColor);
        topView.setTextColor(textColor);
        // The last argument is true for every layout except dash_comp_new2.
        configureView(key, valueView, rootView, paddingMode, layoutId!= R.layout.dash_comp_new2);
        if (backgroundColor != 0) {
            rootView.setBackgroundColor(backgroundColor);
        }
        // Read back after configureView, so the stored default includes any colour it applied;
        // updateFromModel falls back to it when a field colour is 0.
        this.textColor = valueView.getCurrentTextColor();
        // Text scales by height times lineMultiplier divided by velocity; for example 1 * 1.2 / 2
        // gives 0.6.
        scaleText(scaleHeight * app.config.lineMultiplier / app.config.velocity);
        app.broadcaster.register(this, key.id);
    }

    @Override
    public void updateFromModel(DataRegistry.DataField m) {
        // A null argument pulls the current field for this key from the broadcaster; if that is
        // also null, nothing changes.
        if (m==null) m = Aplicacion.instance.broadcaster.getField(dataKey);
        if (m!= null){
            // colorChanged is cleared after applying, so each change is applied once; a colour of
            // 0 restores the default text colour.
            if (m.colorChanged) {
                if (m.color != 0){
                    valueView.setTextColor(m.color);
                } else {
                    valueView.setTextColor(textColor);
                }
                m.colorChanged = false;
            }

            valueView.setText(m.value);
            // Subtexts are only written for keys that declare them, leaving the layout's texts
            // otherwise.
            if (m.key.hasSubtexts) {
                bottomView.setText(m.bottomText);
                topView.setText(m.topText);
            }
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Multiplies each view's current size by the same factor, so repeated calls compound.
     */
    public final void scaleText(float scaleText){
        valueView.setTextSize(valueView.getTextSize()*scaleText);
        topView.setTextSize(topView.getTextSize()*scaleText);
        bottomView.setTextSize(bottomView.getTextSize()*scaleText);
    }
}
