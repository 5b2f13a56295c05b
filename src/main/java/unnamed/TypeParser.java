/*
 * Parses a string into a TrackQuery by passing it to TrackQuery.create.
 */
package unnamed;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

public abstract class TypeParser {
    @NotNull
    public static TrackQuery parse(@NonNull String value) {
        return TrackQuery.create(value);
    }
}
