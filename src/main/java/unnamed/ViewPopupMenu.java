/*
 * Wraps an AppCompat MenuBuilder and a MenuPopupHelper anchored to one view. Callers fill the menu
 * through getMenu or an inflater and receive clicks through this class's own listener interface.
 * Selections flow from the MenuBuilder callback to the listener set by setOnMenuItemClickListener.
 * With no listener set, the callback returns false, leaving the selection unhandled.
 */
package unnamed;

import androidx.appcompat.view.SupportMenuInflater;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

public class ViewPopupMenu
{
  public final Context context;
  public final View anchorView;
  public final MenuBuilder menu;
  public final MenuPopupHelper popup;
  public OnMenuItemClickListener menuItemClickListener;
  
  public ViewPopupMenu(Context context, View anchorView)
  {
    this(context, anchorView, 0);
  }
  
  /**
   * Uses the theme's popupMenuStyle attribute and no explicit style resource. The two-argument
   * constructor also passes gravity 0.
   */
  public ViewPopupMenu(Context context, View anchorView, int gravity)
  {
    this(context, anchorView, gravity, androidx.appcompat.R.attr.popupMenuStyle, 0);
  }
  
  public ViewPopupMenu(Context context, View anchorView, int gravity, int popupStyleAttr, int popupStyleRes)
  {
    this.context = context;
    this.anchorView = anchorView;
    this.menu = new MenuBuilder(context);
    this.menu.setCallback(new MenuBuilder.Callback()
    {
      public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item)
      {
        if (ViewPopupMenu.this.menuItemClickListener != null) {
          return ViewPopupMenu.this.menuItemClickListener.onMenuItemClick(item);
        }
        return false;
      }
      
      public void onMenuModeChange(MenuBuilder menuBuilder) {}
    });
    this.popup = new MenuPopupHelper(context, this.menu, anchorView, false, popupStyleAttr, popupStyleRes);
    this.popup.setGravity(gravity);
    this.popup.setOnDismissListener(new PopupWindow.OnDismissListener()
    {
      public void onDismiss() {}
    });
  }
  
  public Menu getMenu()
  {
    return this.menu;
  }
  
  /**
   * Creates a new SupportMenuInflater on each call. Inflated items land in this popup only when
   * getMenu() is the menu passed to inflate.
   */
  public MenuInflater getMenuInflater()
  {
    return new SupportMenuInflater(this.context);
  }
  
  public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
  {
    this.menuItemClickListener = listener;
  }
  
  public void dismiss()
  {
    this.popup.dismiss();
  }
  
  public static abstract interface OnMenuItemClickListener
  {
    public abstract boolean onMenuItemClick(MenuItem item);
  }
}
