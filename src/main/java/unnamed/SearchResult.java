package unnamed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A hit of the settings search: the preference key, the XML file it lives in and the nested
 * screen (key) that holds it, if any.
 */
public class SearchResult {

    private final String key;
    private final int xmlResId;
    private final String screenRoot;

    public SearchResult(String key, int xmlResId, String screenRoot) {
        this.key = key;
        this.xmlResId = xmlResId;
        this.screenRoot = screenRoot;
    }

    public String getKey() {
        return key;
    }

    public int getXmlResId() {
        return xmlResId;
    }

    public String getScreenRoot() {
        return screenRoot;
    }

    /** Marks the found preference in fragment with an icon for a moment. */
    public void highlightIn(PreferenceFragmentCompat fragment) {
        Preference preference = fragment.findPreference(key);
        if (preference == null) return;
        final android.graphics.drawable.Drawable oldIcon = preference.getIcon();
        preference.setIcon(new ColorDrawable(Color.RED));
        if (fragment.getView() != null) {
            fragment.getView().postDelayed(() -> preference.setIcon(oldIcon), 1000);
        }
    }
}
