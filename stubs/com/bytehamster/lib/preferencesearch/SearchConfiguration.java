// Stand-in for ByteHamster SearchPreference (com.bytehamster.lib.preferencesearch, JitPack only):
// what the search covers (the indexed preference XML files with their breadcrumbs) and where
// its search screen (SearchPreferenceFragment) is shown.
package com.bytehamster.lib.preferencesearch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchConfiguration {

    private AppCompatActivity activity;
    private int containerResId;
    /**
     * These four switches are only stored: showSearchFragment passes none of them to the search
     * screen, so they change nothing there, unlike the library, where they shape the search
     * screen.
     */
    private boolean breadcrumbsEnabled;
    private boolean fuzzySearchEnabled;
    private boolean historyEnabled;
    private boolean searchBarEnabled = true;
    private final List<SearchIndexItem> indexItems = new ArrayList<>();

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setFragmentContainerViewId(int containerResId) {
        this.containerResId = containerResId;
    }

    public void setBreadcrumbsEnabled(boolean enabled) {
        this.breadcrumbsEnabled = enabled;
    }

    public void setFuzzySearchEnabled(boolean enabled) {
        this.fuzzySearchEnabled = enabled;
    }

    public void setHistoryEnabled(boolean enabled) {
        this.historyEnabled = enabled;
    }

    public void setSearchBarEnabled(boolean enabled) {
        this.searchBarEnabled = enabled;
    }

    /** Adds a preference XML file to the search index. */
    public SearchIndexItem index(int resId) {
        SearchIndexItem item = new SearchIndexItem(resId);
        indexItems.add(item);
        return item;
    }

    public List<SearchIndexItem> getIndexItems() {
        return indexItems;
    }

    /** Opens the search screen over the container, on the back stack. */
    void showSearchFragment() {
        int[] files = new int[indexItems.size()];
        String[] crumbs = new String[indexItems.size()];
        for (int i = 0; i < files.length; i++) {
            SearchIndexItem item = indexItems.get(i);
            files[i] = item.resId;
            List<String> names = new ArrayList<>();
            for (int res : item.breadcrumbRes) names.add(activity.getString(res));
            names.addAll(item.breadcrumbs);
            crumbs[i] = String.join(" > ", names);
        }
        Bundle args = new Bundle();
        args.putIntArray(SearchPreferenceFragment.ARG_FILES, files);
        args.putStringArray(SearchPreferenceFragment.ARG_CRUMBS, crumbs);
        SearchPreferenceFragment fragment = new SearchPreferenceFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerResId, fragment, SearchPreferenceFragment.TAG)
                .addToBackStack(SearchPreferenceFragment.TAG)
                .commit();
    }

    public static class SearchIndexItem {
        private final int resId;
        private final List<String> breadcrumbs = new ArrayList<>();
        private final List<Integer> breadcrumbRes = new ArrayList<>();

        SearchIndexItem(int resId) {
            this.resId = resId;
        }

        public SearchIndexItem addBreadcrumb(int stringRes) {
            breadcrumbRes.add(stringRes);
            return this;
        }

        public SearchIndexItem addBreadcrumb(String crumb) {
            breadcrumbs.add(crumb);
            return this;
        }

        public int getResId() {
            return resId;
        }
    }
}
