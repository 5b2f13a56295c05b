package unnamed;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/** Pages of a ViewPager2 made of fragments of an activity. */
public abstract class BaseFragmentAdapter extends FragmentStateAdapter {
	public BaseFragmentAdapter(FragmentActivity activity) {
		super(activity);
	}
}
