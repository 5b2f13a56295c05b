package unnamed;

import android.content.Context;

/**
 * Loads the purchases again after the 3D map purchase screen, so the new state becomes the
 * application's (see Aplicacion.setTaskRunner); onDone runs when the query has finished.
 */
public class MapDbGenerator extends TaskRunner {

    public MapDbGenerator() {
    }

    public void generate(Context context, Runnable onDone) {
        run(context, onDone);
    }
}
