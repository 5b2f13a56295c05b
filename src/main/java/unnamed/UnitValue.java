package unnamed;

import androidx.annotation.NonNull;

/**
 * Single shared instance whose toString returns "kotlin.Unit". Use INSTANCE.
 */
public final class UnitValue {

    public static final UnitValue INSTANCE = new UnitValue();

    @NonNull
    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
