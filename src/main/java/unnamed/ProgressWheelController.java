package unnamed;

import android.content.Context;

import com.developer.progressx.ProgressWheel;

/**
 * Holds the progress wheel of an AlertDialog2 once its layout is inflated.
 */
public class ProgressWheelController {
    public final Context context;
    public ProgressWheel progressWheel;

    public ProgressWheelController(Context context) {
        this.context = context;
    }

    public void setProgressWheel(ProgressWheel progressWheel) {
        this.progressWheel = progressWheel;
    }
}
