/*
 * Shows a list of points of interest in a RecyclerView, each wrapped with a selected flag.
 * submitPois wraps new POIs and keeps the selection of any POI already shown with the same id. The
 * diff callback treats rows as the same item by id and as unchanged only if both the POI and its
 * selection match. A view holder fills the text, icon, optional distance and optional checkbox. A
 * tap either toggles the checkbox in selection mode or goes to the click callback, and checkbox
 * changes update the wrapper and report its position. The bulk selection methods change the
 * wrappers in place and then redraw every row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.obdera.oruxmaps.data.overpass.PointOfInterest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import kotlin.jvm.functions.Function1;

public final class PoiAdapter extends ListAdapter {
    /**
     * Called with the POI when a row is tapped while checkboxes are hidden.
     */
    public final Function1 poiClickListener;
    public final SelectionCallback selectionListener;
    public final Function1 detailsListener;
    /**
     * Changed through setShowCheckboxes, which rebinds every row so the new mode takes effect.
     */
    public boolean showCheckboxes = false;

    public PoiAdapter(Function1 onPoiClick, SelectionCallback onSelectionChanged, Function1 onShowDetails) {
        // ListAdapter uses this callback to work out the row changes when a new list is submitted.
        super(new PoiDiffCallback());
        this.poiClickListener = onPoiClick;
        this.selectionListener = onSelectionChanged;
        this.detailsListener = onShowDetails;
    }

    public final void setShowCheckboxes(boolean show) {
        this.showCheckboxes = show;
        notifyDataSetChanged();
    }

    /**
     * The wrappers are changed in place, so a diff would see no change. notifyDataSetChanged makes
     * every row rebind and show the new state.
     */
    public final void selectAll() {
        Iterator it = getCurrentList().iterator();
        while (it.hasNext()) {
            ((SelectablePointOfInterest) it.next()).setSelected(true);
        }
        notifyDataSetChanged();
    }

    public final void deselectAll() {
        Iterator it = getCurrentList().iterator();
        while (it.hasNext()) {
            ((SelectablePointOfInterest) it.next()).setSelected(false);
        }
        notifyDataSetChanged();
    }

    public final void toggleAll() {
        Iterator it = getCurrentList().iterator();
        while (it.hasNext()) {
            SelectablePointOfInterest item = (SelectablePointOfInterest) it.next();
            item.setSelected(!item.isSelected());
        }
        notifyDataSetChanged();
    }

    /**
     * An empty list gives 0; otherwise it counts the wrappers whose flag is set.
     */
    public final int getSelectedCount() {
        List currentList = getCurrentList();
        if (currentList == null || !currentList.isEmpty()) {
            int counter = 0;
            for (Object item : currentList) {
                if (((SelectablePointOfInterest) item).isSelected()) {
                    counter = counter + 1;
                }
            }
            return counter;
        }
        return 0;
    }

    /**
     * Two passes: the first keeps the selected wrappers, and the second unwraps them to their POIs
     * in list order.
     */
    public final List<PointOfInterest> getSelectedPois() {
        List currentList = getCurrentList();
        ArrayList selectedItems = new ArrayList();
        for (Object element : currentList) {
            if (((SelectablePointOfInterest) element).isSelected()) {
                selectedItems.add(element);
            }
        }
        ArrayList<PointOfInterest> selectedPois = new ArrayList<>(selectedItems.size());
        Iterator it = selectedItems.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            selectedPois.add(((SelectablePointOfInterest) item).getPoi());
        }
        return selectedPois;
    }

    /**
     * For each new POI, searches the current list for a wrapper with the same id and copies its
     * selection. For example, if id 7 was selected and the new list is [7, 9], then 7 stays
     * selected and 9 starts unselected.
     */
    public final void submitPois(List<PointOfInterest> newPois) {
        ArrayList items = new ArrayList(newPois.size());
        for (PointOfInterest poi : newPois) {
            // Carry over the selection state of an item already shown for the same POI
            SelectablePointOfInterest existingItem = null;
            Iterator it = getCurrentList().iterator();
            while (it.hasNext()) {
                SelectablePointOfInterest candidate = (SelectablePointOfInterest) it.next();
                if (candidate.getPoi().getId() == poi.getId()) {
                    existingItem = candidate;
                    break;
                }
            }
            items.add(new SelectablePointOfInterest(poi, existingItem != null ? existingItem.isSelected() : false));
        }
        // submitList diffs the new wrappers against the old ones using PoiDiffCallback.
        submitList(items);
    }

    /**
     * The typed binding; the generic override below casts and forwards to it.
     */
    public void onBindViewHolder(PoiViewHolder holder, int position) {
        Object item = getItem(position);
        holder.bind((SelectablePointOfInterest) item, this.showCheckboxes);
    }

    @Override
    public PoiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(PoiLayouts.item_poi, parent, false);
        // Throws NullPointerException if inflation returned null.
        Objects.requireNonNull(view);
        return new PoiViewHolder(view, this.poiClickListener, this.selectionListener, this.detailsListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((PoiViewHolder) holder, position);
    }

    public static final class PoiViewHolder extends RecyclerView.ViewHolder {
        public final MaterialButton detailsButton;
        public final Function1 detailsListener;
        public final TextView distanceView;
        public final ImageView iconView;
        public final TextView categoryView;
        public final TextView coordinatesView;
        public final TextView nameView;
        public final Function1 poiClickListener;
        public final CheckBox selectionBox;
        public final SelectionCallback selectionListener;

        public PoiViewHolder(View itemView, Function1 onPoiClick, SelectionCallback onSelectionChanged, Function1 onShowDetails) {
            super(itemView);
            this.poiClickListener = onPoiClick;
            this.selectionListener = onSelectionChanged;
            this.detailsListener = onShowDetails;
            // The child views are looked up once per holder and reused on every later bind.
            View findViewById = itemView.findViewById(IdRes.ivPoiIcon);
            this.iconView = (ImageView) findViewById;
            View findViewById2 = itemView.findViewById(IdRes.tvPoiName);
            this.nameView = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(IdRes.tvPoiCategory);
            this.categoryView = (TextView) findViewById3;
            View findViewById4 = itemView.findViewById(IdRes.tvPoiDistance);
            this.distanceView = (TextView) findViewById4;
            View findViewById5 = itemView.findViewById(IdRes.tvPoiCoordinates);
            this.coordinatesView = (TextView) findViewById5;
            View findViewById6 = itemView.findViewById(IdRes.cbPoiSelection);
            this.selectionBox = (CheckBox) findViewById6;
            View findViewById7 = itemView.findViewById(IdRes.btnPoiDetails);
            this.detailsButton = (MaterialButton) findViewById7;
        }

        public final void bind(final SelectablePointOfInterest selectablePoi, final boolean showCheckbox) {
            final PointOfInterest poi = selectablePoi.getPoi();
            this.nameView.setText(poi.getName());
            this.categoryView.setText(poi.getCategoryDescription());
            this.coordinatesView.setText(GeoMath2.INSTANCE.formatLatLon(poi.getLatitude(), poi.getLongitude(), 4));
            PoiUtils poiUtils = PoiUtils.INSTANCE;
            Context context = this.itemView.getContext();
            poiUtils.loadIcon(context, poi, this.iconView);
            // The distance is optional. View visibility 0 is VISIBLE and 8 is GONE, so the row
            // hides the field when there is no distance.
            if (poi.getDistance() != null) {
                this.distanceView.setText(GeoMath2.INSTANCE.formatDistance(poi.getDistance().doubleValue()));
                this.distanceView.setVisibility(0);
            } else {
                this.distanceView.setVisibility(8);
            }
            // GONE, not INVISIBLE, so a hidden checkbox takes up no space.
            this.selectionBox.setVisibility(showCheckbox ? 0 : 8);
            if (showCheckbox) {
                // Detach the listener so restoring the checked state does not report a change
                this.selectionBox.setOnCheckedChangeListener(null);
                this.selectionBox.setChecked(selectablePoi.isSelected());
                // A new listener is set on each bind and holds this bind's wrapper, so a recycled
                // holder updates the item it now shows.
                this.selectionBox.setOnCheckedChangeListener((compoundButton, isChecked) ->
                        onSelectionToggled(selectablePoi, this, compoundButton, isChecked));
            }
            // Both listeners are replaced on each bind so they hold this bind's POI and mode.
            this.detailsButton.setOnClickListener(view -> onDetailsClicked(this, poi, view));
            this.itemView.setOnClickListener(view -> onItemClicked(showCheckbox, this, poi, view));
        }

        public static final void onSelectionToggled(SelectablePointOfInterest selectablePoi, PoiViewHolder holder, CompoundButton compoundButton, boolean isChecked) {
            selectablePoi.setSelected(isChecked);
            // The position comes from the holder at the time of the change. It may be
            // RecyclerView.NO_POSITION if the row is being removed.
            holder.selectionListener.onSelectionChanged(holder.getBindingAdapterPosition(), isChecked);
        }

        public static final void onDetailsClicked(PoiViewHolder holder, PointOfInterest poi, View view) {
            holder.detailsListener.invoke(poi);
        }

        /**
         * In selection mode a tap flips the checkbox, which fires its listener and so
         * onSelectionToggled. Otherwise the click callback gets the POI.
         */
        public static final void onItemClicked(boolean showCheckbox, PoiViewHolder holder, PointOfInterest poi, View view) {
            if (showCheckbox) {
                CompoundButton selectionBox = holder.selectionBox;
                selectionBox.setChecked(!selectionBox.isChecked());
            } else {
                holder.poiClickListener.invoke(poi);
            }
        }
    }

    public static final class PoiDiffCallback extends DiffUtil.ItemCallback {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return hasSameContent((SelectablePointOfInterest) oldItem, (SelectablePointOfInterest) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return isSamePoi((SelectablePointOfInterest) oldItem, (SelectablePointOfInterest) newItem);
        }

        public boolean hasSameContent(SelectablePointOfInterest oldItem, SelectablePointOfInterest newItem) {
            // Selection is part of the content, so a POI whose selection differs between two
            // submitted lists is redrawn.
            return Objects.equals(oldItem.getPoi(), newItem.getPoi()) && oldItem.isSelected() == newItem.isSelected();
        }

        public boolean isSamePoi(SelectablePointOfInterest oldItem, SelectablePointOfInterest newItem) {
            // Identity rests on the POI id alone, so a POI whose other fields change keeps its
            // row.
            return oldItem.getPoi().getId() == newItem.getPoi().getId();
        }
    }
}
