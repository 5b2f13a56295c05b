/*
 * Activity-result contract whose input is already a complete Intent: createIntent hands that
 * Intent back unchanged, and parseResult wraps the result code and the returned Intent in an
 * ActivityResult.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class PassthroughIntentContract extends androidx.activity.result.contract.ActivityResultContract {
    public static final Companion Companion = new Companion();

    @Override
    public Intent createIntent(Context context, Object input) {
        // The raw Object input is cast to Intent, so input of any other type throws
        // ClassCastException.
        return passThrough(context, (Intent) input);
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public Intent passThrough(Context context, Intent input) {
        // A null context or input makes the Kotlin intrinsic throw before the intent is returned.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(input, "input");
        return input;
    }

    public static final class Companion {
        public Companion() {}
    }

}
