/*
 * Abstract base for a contextual action mode. Subclasses supply the title, subtitle, menu,
 * inflater, custom view and the finish and invalidate behaviour, while the base class stores only
 * a caller-defined tag and a title-visibility flag. A nested callback interface lets client code
 * react when the mode is created, prepared, has an item clicked or is destroyed.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode {
   /**
    * Public field that getTag and setTag also reach, so the field and the accessors always see the
    * same value.
    */
   public Object tag;
   public boolean titleVisible;

   public Object getTag() {
      return this.tag;
   }

   public void setTag(Object tag) {
      this.tag = tag;
   }

   public abstract void setTitle(CharSequence title);

   public abstract void setTitle(int resId);

   public abstract void setSubtitle(CharSequence subtitle);

   public abstract void setSubtitle(int resId);

   /**
    * Returns only the stored flag, which is false until setTitleVisible is called; subclasses
    * decide whether it affects display.
    */
   public boolean isTitleVisible() {
      return this.titleVisible;
   }

   public void setTitleVisible(boolean titleVisible) {
      this.titleVisible = titleVisible;
   }

   public abstract Menu getMenu();

   public abstract MenuInflater getMenuInflater();

   public abstract void finish();

   public abstract void invalidate();

   public abstract void setCustomView(View view);

   public abstract CharSequence getTitle();

   public abstract CharSequence getSubtitle();

   public abstract View getCustomView();

   public abstract boolean isTitleOptional();

   /**
    * Each method receives the mode that raised the event, so one callback can serve several modes.
    */
   public interface ActionModeCallback {
      boolean onCreateActionMode(ActionMode mode, Menu menu);

      boolean onPrepareActionMode(ActionMode mode, Menu menu);

      boolean onActionItemClicked(ActionMode mode, MenuItem item);

      void onDestroyActionMode(ActionMode mode);
   }
}
