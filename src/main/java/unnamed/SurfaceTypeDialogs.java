/*
 * Shows a read-only legend of every SegmentState.SurfaceType value, each as a row with that type's
 * label and background color. The rows sit in a vertical LinearLayout inside a ScrollView, so a
 * long list can scroll. The OK button has a null listener and only closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;

public abstract class SurfaceTypeDialogs {

    public static void addStateViews(LinearLayout linearLayout) {
        // values() gives one row per constant, in declaration order.
        for (SegmentState.SurfaceType state : SegmentState.SurfaceType.values()) {
            TextView v = (TextView) View.inflate(linearLayout.getContext(), R.layout.trs_state, null);
            v.setText(state.label);
            v.setBackgroundColor(state.color);
            linearLayout.addView(v);
        }
    }

    public static void showSurfaceTypeDialog(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addStateViews(linearLayout);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(linearLayout);
        CustomDialog.Builder builder = new CustomDialog.Builder(context).setView(scrollView).setTitle(R.string.surface_type);
        builder.setPositiveButton(R.string.ok, null);
        final CustomDialog dialog = builder.create();
        dialog.show();
    }
}
