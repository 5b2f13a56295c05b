package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Implementations must supply onCreateMenu and onMenuItemSelected. Preparing and closing default
 * to doing nothing.
 */
public interface MenuProvider {
	/**
	 * Creates the menu items.
	 *
	 * @param menu Menu to add items to.
	 * @param menuInflater A MenuInflater instance to inflate menu XML.
	 */
	void onCreateMenu(Menu menu, MenuInflater menuInflater);

	/**
	 * Called before the menu is shown.
	 */
	default void onPrepareMenu(Menu menu){}

	/**
	 * Called when a menu item is selected.
	 *
	 * @param menuItem Currently selected menu item.
	 *
	 * @return true if the given menu item is handled, false otherwise.
	 */
	boolean onMenuItemSelected(MenuItem menuItem);

	/**
	 * Called when the menu is closing.
	 *
	 * @param menu The current menu.
	 */
	default void onMenuClosed(Menu menu){}
}
