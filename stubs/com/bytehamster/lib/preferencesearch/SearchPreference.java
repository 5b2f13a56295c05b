// Stand-in for ByteHamster SearchPreference (com.bytehamster.lib.preferencesearch, JitPack only):
// the search bar preference at the top of the settings screen, holding its SearchConfiguration;
// a tap opens the search screen.
package com.bytehamster.lib.preferencesearch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class SearchPreference extends Preference {

    private final SearchConfiguration searchConfiguration = new SearchConfiguration();

    public SearchPreference(Context context) {
        super(context);
    }

    public SearchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchConfiguration getSearchConfiguration() {
        return searchConfiguration;
    }

    @Override
    protected void onClick() {
        searchConfiguration.showSearchFragment();
    }
}
