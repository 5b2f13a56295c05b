/*
 * Holds a search's source, item list, sort order and name in final fields, and turns itself into
 * bytes through CriteriaEncoder. Builder collects the values step by step, starting from a null
 * source and sort order, an empty item list and an empty name, and build() creates the instance.
 * The public constructor stores the given list as it is.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchCriteria {
    public final SearchSource source;
    public final List<SearchItem> items;
    public final DecodeOptions sortOrder;
    public final String name;

    public SearchCriteria(SearchSource source, List<SearchItem> items, DecodeOptions sortOrder, String name) {
        this.source = source;
        this.items = items;
        this.sortOrder = sortOrder;
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public DecodeOptions getSortOrder() {
        return sortOrder;
    }

    public List<SearchItem> getItems() {
        return items;
    }

    public SearchSource getSource() {
        return source;
    }

    /**
     * Built from an untouched Builder, so it has a null source and sort order, no items and an
     * empty name.
     */
    public static final SearchCriteria DEFAULT = newBuilder().build();

    public byte[] toBytes() {
        return CriteriaEncoder.encode(this);
    }

    public static final class Builder {
        public SearchSource source = null;
        public List<SearchItem> items = new ArrayList<>();
        public DecodeOptions sortOrder = null;
        public String name = "";

        public Builder setSource(SearchSource source) {
            this.source = source;
            return this;
        }

        public Builder setSortOrder(DecodeOptions sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder addItem(SearchItem item) {
            items.add(item);
            return this;
        }

        public SearchCriteria build() {
            // unmodifiableList is a read-only view over this builder's list, not a copy, so items
            // added to the same builder after build() also show up in the built criteria.
            return new SearchCriteria(source, Collections.unmodifiableList(items), sortOrder, name);
        }
    }
}
