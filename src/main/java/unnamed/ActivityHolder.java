/*
 * Pairs an Activity3DMapbox instance with an is3d flag in one immutable holder.
 */
package unnamed;

import com.obdera.oruxmaps.actividades.Activity3DMapbox;

public final class ActivityHolder {
    public final Activity3DMapbox activity;
    public final boolean is3d;

    public ActivityHolder(Activity3DMapbox activity, boolean is3d){

        this.activity = activity;
        this.is3d = is3d;
    }


}
