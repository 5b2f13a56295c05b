package unnamed;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ScrollEventAdapter;
import androidx.viewpager2.widget.ViewPager2;

public final class ViewPagerHolder {
    public final ViewPager2 viewPager;
    public final ScrollEventAdapter pageChangeCallback;
    public final RecyclerView recyclerView;

    public ViewPagerHolder(ViewPager2 viewPager2, ScrollEventAdapter callback, RecyclerView recyclerView) {
        this.viewPager = viewPager2;
        this.pageChangeCallback = callback;
        this.recyclerView = recyclerView;
    }

    /**
     * True only while the callback reports a fake drag in progress.
     */
    public boolean isScrollable() {
        return pageChangeCallback.isFakeDragging();
    }
}
