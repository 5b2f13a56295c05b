package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * The input intent is launched unchanged, and the result code and data are returned together as an
 * ActivityResult.
 */
public final class PassthroughIntentContract extends g10 {
    public static final Companion Companion = new Companion();

    @Override
    public Intent a(Context context, Object input) {
        return passThrough(context, (Intent) input);
    }

    @Override
    public ActivityResult c(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public Intent passThrough(Context context, Intent input) {
        i54.f(context, "context");
        i54.f(input, "input");
        // The same intent instance is returned, with no copy made.
        return input;
    }

    public static final class Companion {
        public Companion() {}
    }

}
