// Stand-in for ByteHamster SearchPreference (com.bytehamster.lib.preferencesearch, JitPack only):
// what the search covers (the indexed preference XML files with their breadcrumbs) and where
// its results are shown. The search screen itself is not part of the stand-in.
package com.bytehamster.lib.preferencesearch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchConfiguration {

    private AppCompatActivity activity;
    private int containerResId;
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
