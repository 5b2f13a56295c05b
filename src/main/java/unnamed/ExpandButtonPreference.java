/*
 * Preference that acts as the "expand" row of a collapsed list. It uses the library's
 * expand-button layout, an arrow icon and the library title, and sorts at order 999. Its summary
 * is built from the titles of the hidden preferences passed to the constructor.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.List;

public final class ExpandButtonPreference extends Preference {
   public long id;

   public ExpandButtonPreference(Context context, List preferences, long parentId) {
      super(context);
      this.setupButton();
      this.buildSummary(preferences);
      // Offsetting keeps the button's id apart from its parent's: for parentId 42 the id is
      // 1000042.
      this.id = parentId + 1000000L;
   }

   // Preference.getId() is package-private in androidx.preference: this one does not override it.
   public long getId() {
      return this.id;
   }

   public final void setupButton() {
      this.setLayoutResource(androidx.preference.R.layout.expand_button);
      this.setIcon(IconResourceIds.ic_arrow_down_24dp);
      this.setTitle(androidx.preference.R.string.expand_button_title);
      this.setOrder(999);
   }

   public final void buildSummary(List preferences) {
      List titledGroups = new ArrayList<>();
      CharSequence summary = null;
      // List order matters, because a child is skipped only when its titled parent group came
      // earlier and was already recorded. Titles are folded pairwise through
      // summary_collapsed_preference_list. For example, A, then a titled group G holding C, then B
      // gives format(format(A, G), B), and C is left out. If no title is non-empty, the summary
      // stays null.
      for (Preference preference : (List<Preference>) preferences) {
         CharSequence title = preference.getTitle();
         boolean isGroup = preference instanceof PreferenceGroup;
         if (isGroup && !TextUtils.isEmpty(title)) {
            titledGroups.add((PreferenceGroup) preference);
         }
         // entries inside a titled group are covered by the group's title
         if (titledGroups.contains(preference.getParent())) {
            if (isGroup) {
               // Recording a nested group as well lets its own children be skipped.
               titledGroups.add((PreferenceGroup) preference);
            }
            continue;
         }
         if (!TextUtils.isEmpty(title)) {
            if (summary == null) {
               summary = title;
               continue;
            }
            summary = this.getContext().getString(androidx.preference.R.string.summary_collapsed_preference_list, summary, title);
         }
      }
      this.setSummary(summary);
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);
      holder.setDividerAllowedBelow(false);
   }
}
