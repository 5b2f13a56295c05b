/*
 * Attaches a FullyDrawnReporterOwner to a view by storing it as a tag under the report_drawn id,
 * after rejecting null arguments.
 */
package unnamed;

import android.view.View;

public abstract class FullyDrawnViewKt {
    public static final void setFullyDrawnReporterOwner(View view, FullyDrawnReporterOwner fullyDrawnReporterOwner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(fullyDrawnReporterOwner, "fullyDrawnReporterOwner");
        view.setTag(ActivityViewIds.report_drawn, fullyDrawnReporterOwner);
    }
}
