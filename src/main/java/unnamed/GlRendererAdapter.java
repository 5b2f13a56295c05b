package unnamed;

import android.content.Context;

/**
 * The GL renderer of the 3D height map: draws the processor's mesh. Inert here (no GL drawing).
 */
public class GlRendererAdapter {

    public final Context context;
    public final HeightMapProcessor processor;

    public GlRendererAdapter(Context context, HeightMapProcessor processor) {
        this.context = context;
        this.processor = processor;
    }
}
