/*
 * Immutable value for a subcategory, holding an id, a display name, comma-separated search terms
 * and a parent id. All four fields take part in equals, hashCode and toString, so two instances
 * with the same strings behave as the same key in maps and sets. getSearchTermList derives a
 * fresh, trimmed list from the raw terms string on every call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PoiSubcategory {

    public final String id;
    public final String displayName;
    public final String searchTerms;
    public final String parentId;

    public PoiSubcategory(String id, String displayName, String searchTerms, String parentId) {
        // Every argument goes through the null check before any field is set; hashCode later
        // dereferences all four fields directly.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(searchTerms, "searchTerms");
        Intrinsics.checkNotNullParameter(parentId, "parentId");
        this.id = id;
        this.displayName = displayName;
        this.searchTerms = searchTerms;
        this.parentId = parentId;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getId() {
        return this.id;
    }

    public final List getSearchTermList() {
        String[] separators = {","};
        // Splits on "," only, so surrounding spaces remain until each part is trimmed below; for
        // example "cafe, bar" becomes ["cafe", "bar"].
        Iterable terms = StringExtensions.split(this.searchTerms, separators, false, 0, 6, null);
        ArrayList arrayList = new ArrayList(CollectionExtensions.collectionSizeOrDefault(terms, 10));
        Iterator iterator = terms.iterator();
        while (iterator.hasNext()) {
            arrayList.add(StringExtensions.trim((String) iterator.next()).toString());
        }
        return arrayList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PoiSubcategory)) {
            return false;
        }
        PoiSubcategory poiSubcategory = (PoiSubcategory) obj;
        if (!Intrinsics.areEqual(this.id, poiSubcategory.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, poiSubcategory.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.searchTerms, poiSubcategory.searchTerms)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parentId, poiSubcategory.parentId)) {
            return false;
        }
        return true;
    }

    /**
     * Standard 31-multiplier combination in field order, with int overflow wrapping; it uses the
     * same fields as equals, which keeps the two consistent.
     */
    public int hashCode() {
        return (((((this.id.hashCode() * 31) + this.displayName.hashCode()) * 31) + this.searchTerms.hashCode()) * 31) + this.parentId.hashCode();
    }

    public String toString() {
        return "PoiSubcategory(id=" + this.id + ", displayName=" + this.displayName + ", searchTerms=" + this.searchTerms + ", parentId=" + this.parentId + ")";
    }
}
