package unnamed;

import com.obdera.oruxmaps.actividades.ActivityMap2;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of the main screen's navigation drawer: top-level entries (NavMenuItem) with their
 * sub-entries (NavSubItem), whose enabled and checked states come from a NavItemState or a
 * CheckProvider.
 */
public abstract class NavMenu {

    /**
     * A top-level entry: its id and action id, the id of its settings entry, icons and title.
     * prepare() and refresh() fill subItems before it is shown; update() brings the sub-entries'
     * states up to date.
     */
    public static class NavMenuItem {
        public final int id;
        public final int actionId;
        public final int settingsId;
        public final int icon;
        public final int settingsIcon;
        public final int title;
        public boolean hasSubItems;
        public boolean built;
        public boolean largeData;
        public final Object extra;
        public final List<NavSubItem> subItems = new ArrayList<>();

        public NavMenuItem(int id, int title) {
            this(id, id, 0, 0, 0, title, false, null);
        }

        public NavMenuItem(int id, int actionId, int settingsId, int icon, int settingsIcon, int title, boolean hasSubItems, Object extra) {
            this.id = id;
            this.actionId = actionId;
            this.settingsId = settingsId;
            this.icon = icon;
            this.settingsIcon = settingsIcon;
            this.title = title;
            this.hasSubItems = hasSubItems;
            this.extra = extra;
        }

        public boolean isAvailable() {
            return true;
        }

        public boolean isExpandable() {
            return hasSubItems;
        }

        /** Fills or adjusts subItems before the entry is shown. */
        public void prepare() {
        }

        /** Brings the entry's own state up to date. */
        public void refresh() {
        }

        public void update() {
            prepare();
            refresh();
            for (NavSubItem item : subItems) item.update();
        }
    }

    /**
     * A sub-entry: id, icon, title and summary; highlighted ones are shown apart.
     */
    public static class NavSubItem {
        public final int id;
        public final int icon;
        public final int title;
        public final int summary;
        public final boolean highlighted;
        public boolean enabled = true;
        public boolean checked;
        public NavItemState state;
        public CheckProvider checkProvider;

        public NavSubItem(int id, int icon, int title) {
            this(id, icon, title, 0, false);
        }

        public NavSubItem(int id, int icon, int title, int summary) {
            this(id, icon, title, summary, false);
        }

        public NavSubItem(int id, int icon, int title, boolean highlighted) {
            this(id, icon, title, 0, highlighted);
        }

        public NavSubItem(int id, int icon, int title, int summary, boolean highlighted) {
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.summary = summary;
            this.highlighted = highlighted;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setCheckProvider(CheckProvider checkProvider) {
            this.checkProvider = checkProvider;
        }

        public void setState(NavItemState state) {
            this.state = state;
            state.item = this;
        }

        public void update() {
            if (state != null) state.update();
            if (checkProvider != null) checked = checkProvider.isChecked();
        }
    }

    /**
     * Tells whether a sub-entry is checked.
     */
    public abstract static class CheckProvider {
        public final ActivityMap2 hostActivity;
        public final int id;

        public CheckProvider(ActivityMap2 hostActivity, int id) {
            this.hostActivity = hostActivity;
            this.id = id;
        }

        public abstract boolean isChecked();
    }

    /**
     * Whether a sub-entry can be used now (asked when it is tapped) and whether it is checked.
     */
    public static class NavItemState {
        public final ActivityMap2 hostActivity;
        public final int id;
        public NavSubItem item;

        public NavItemState(ActivityMap2 hostActivity, int id) {
            this.hostActivity = hostActivity;
            this.id = id;
        }

        public boolean canExecute() {
            return true;
        }

        public boolean isChecked() {
            return false;
        }

        public void update() {
            if (item != null) item.checked = isChecked();
        }
    }
}
