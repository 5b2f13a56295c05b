package unnamed;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Pages of a ViewPager2 made of fragments of an activity.
 */
public abstract class PagerFragmentAdapter extends FragmentStateAdapter {

    public PagerFragmentAdapter(FragmentActivity activity) {
        super(activity);
    }
}
