package unnamed;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public final class ViewPagerHolder {
    public final ViewPager2 viewPager;
    public final RecyclerView.OnScrollListener pageChangeCallback;
    public final RecyclerView recyclerView;

    public ViewPagerHolder(ViewPager2 viewPager2, RecyclerView.OnScrollListener callback, RecyclerView recyclerView) {
        this.viewPager = viewPager2;
        this.pageChangeCallback = callback;
        this.recyclerView = recyclerView;
    }

    /**
     * True only while a fake drag is in progress (the callback, the pager's scroll adapter, is not
     * public outside the pager's package; the pager tells the same).
     */
    public boolean isScrollable() {
        return viewPager.isFakeDragging();
    }
}
