package unnamed;

import android.text.SpannableString;

/** Builds the text a dashboard metric shows (or speaks) now. */
public interface TextBuilder {
	SpannableString build();
}
