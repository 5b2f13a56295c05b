package unnamed;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmapsbeta.R;

/**
 * Side panel fragment that shows a chart over the map. It provides the chart container, the
 * orientation and the panel width, lays the chart out once the view has its size, and hands the
 * options menu to createOptionsMenu / handleOptionsItem. The base menu has a "close" item that
 * removes the panel.
 */
public abstract class ChartPanelFragment extends Fragment {
    public static final int MENU_CLOSE = 10400;

    public FrameLayout container;
    public boolean landscape;
    public int panelWidth;
    public Menu optionsMenu;

    public ChartPanelFragment() {
    }

    /** Builds (or refreshes) the chart inside v; returns the height it takes in portrait. */
    public abstract int layoutChart(ViewGroup v);

    public abstract void createOptionsMenu(Menu menu, MenuInflater inflater);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        panelWidth = getResources().getDisplayMetrics().widthPixels;
        container = new FrameLayout(inflater.getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(container);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The chart is sized from the view, so it is laid out after the first layout pass.
        view.post(() -> {
            if (isAdded() && container != null) layoutChart(container);
        });
    }

    @Override
    public void onDestroyView() {
        container = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        createOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleOptionsItem(item) || super.onOptionsItemSelected(item);
    }

    /** Items every chart panel has. */
    public void addBaseMenuItems(Menu menu) {
        menu.add(0, MENU_CLOSE, MENU_CLOSE, R.string.tk_close).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public boolean handleOptionsItem(MenuItem item) {
        if (item.getItemId() == MENU_CLOSE) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return true;
        }
        return false;
    }
}
