/*
 * Abstract base for list screens shown as a RecyclerView grid. Subclasses supply the data through
 * loadItems, countItems, bindItem and removeItemAt, and this class owns the adapter, the layout
 * manager and swipe and drag handling. onCreate or onCreateCompat sets the layout and then calls
 * setupList, which loads items before attaching the adapter. A swipe asks for confirmation:
 * confirming removes the row through removeItemAt and then notifies the adapter, and cancelling
 * redraws the row. Dragging works only when getDragDirs returns a non-zero value.
 */
package com.obdera.oruxmaps.actividades;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsbeta.R;

import unnamed.AlertDialog2;

public abstract class ActivityGenericList extends MiSherlockFragmentActivity {
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;

    /**
     * Must change only the data; the swipe handler sends the removal notification itself
     * afterwards.
     */
    public abstract void removeItemAt(int position);

    public abstract void bindItem(int position, View itemView, ItemViewHolder viewHolder);

    public abstract void loadItems(Bundle savedInstanceState);

    public abstract String getTitleText();

    public abstract int getItemLayoutId();

    public abstract int countItems();

    /**
     * 0 turns dragging off; subclasses return ItemTouchHelper directions to turn it on.
     */
    public int getDragDirs() {
        return 0;
    }

    public int getSwipeDirs() {
        return ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT; // Allow swipe
    }

    public int getActivityLayoutId() {
        return R.layout.activity_generic_list2;
    }

    /**
     * Called for every touch on the list; the event is still passed on.
     */
    public void onTouchItem(View view, MotionEvent event) {
    }

    public void onItemMoved(int fromPosition, int toPosition) {
    }

    /**
     * Entry point for subclasses that need a flavor: it sets up the toolbar instead of a titled
     * action bar.
     */
    public void onCreateCompat(Bundle savedInstanceState, int flavor) {
        super.onCreate(savedInstanceState,flavor);
        // Returns before any layout is set when the app has not started.
        if (finishIfAppNotStarted()) return;
        setContentView(getActivityLayoutId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupList(savedInstanceState);
    }

    /**
     * These notify helpers need the adapter that setupList attaches, so they must only be called
     * after setupList.
     */
    public void refreshList() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void itemChanged(int position) {
        recyclerView.getAdapter().notifyItemChanged(position);
    }

    public void itemRemoved(int position) {
        recyclerView.getAdapter().notifyItemRemoved(position);
    }

    public void itemInserted(int position) {
        recyclerView.getAdapter().notifyItemInserted(position);
    }

    public void itemMoved(int fromPosition, int toPosition) {
        recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
    }

    public int getGridColumnCount() {
        return getResources().getInteger(R.integer.grid_column_count);
    }

    public final void setupList(Bundle savedInstanceState) {
        // Items are loaded before the adapter is attached, so the first bind already sees the
        // subclass data.
        loadItems(savedInstanceState);

        RecyclerView list = findViewById(android.R.id.list);
        recyclerView = list;
        new me.zhanghai.android.fastscroll.FastScrollerBuilder(list).useMd2Style().build();

        ListAdapter listAdapter = new ListAdapter();

        list.setAdapter(listAdapter);
        // The column count comes from a resource and is reset in onConfigurationChanged.
        layoutManager = new GridLayoutManager(this, getGridColumnCount());
        list.setLayoutManager(layoutManager);

        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(getDragDirs(), getSwipeDirs()) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
                // Moves are passed to the adapter only when dragging is on; otherwise the move is
                // refused.
                if (ActivityGenericList.this.getDragDirs() != 0) {
                    ((ItemMoveListener) ActivityGenericList.this.recyclerView.getAdapter()).onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getBindingAdapterPosition();
                // When swiping is off or not allowed, the row that was swiped away is redrawn in
                // place.
                if (ActivityGenericList.this.getSwipeDirs() == 0 || !canSwipeAt(position)) {
                    recyclerView.getAdapter().notifyItemChanged(position);
                    return;
                }
                // The position is taken when the swipe happens and is used by both buttons.
                new AlertDialog2(viewHolder.itemView.getContext(), 3, false).setTitle(getConfirmTitle())
                        .setMessage(getConfirmMessage())
                        .setCancelVisible(true)
                        .setCancelButton(getString(R.string.no), dialog -> onSwipeCancelled(position, dialog))
                        .setConfirmButton(getString(R.string.yes), dialog -> onSwipeConfirmed(position, dialog))
                        .show();
            }

            private void onSwipeCancelled(int position, AlertDialog2 dialog) {
                dialog.dismissAnimated();
                recyclerView.getAdapter().notifyItemChanged(position);
            }

            private void onSwipeConfirmed(int position, AlertDialog2 dialog) {
                dialog.dismissAnimated();
                // The data is removed before the adapter is notified, so the item count already
                // matches when it is asked.
                removeItemAt(position);
                itemRemoved(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(list);

        list.setOnTouchListener(this::onListTouch);

        list.setVisibility(View.VISIBLE);
        refreshList();
    }

    private boolean onListTouch(View view, MotionEvent event) {
        onTouchItem(view, event);
        // Returning false lets RecyclerView and ItemTouchHelper still handle the event.
        return false;
    }

    public String getConfirmMessage() {
        return getString(R.string.confirma_borrado);
    }

    public String getConfirmTitle() {
        return getString(R.string.delete);
    }

    /**
     * By default every row can be swiped.
     */
    public boolean canSwipeAt(int position) {
        return true;
    }

    public ItemViewHolder createViewHolder(ViewGroup parent) {
        return new ItemViewHolder(getLayoutInflater().inflate(getItemLayoutId(), parent, false));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;

        setContentView(getActivityLayoutId());
        // The title comes from the subclass.
        setActionBar(getTitleText());
        setupList(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; every other item returns false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);

    }

    public class ListAdapter extends RecyclerView.Adapter<ItemViewHolder> implements ItemMoveListener {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ActivityGenericList.this.createViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindItem(position, holder.itemView, holder);
        }
        @Override
        public int getItemCount() {
            return countItems();
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // In a grid the first move only drops to one column and is not reported; later moves
            // reach onItemMoved. For example, with 2 columns the first call sets the count to 1
            // and the next call reports the move.
            if (layoutManager.getSpanCount() > 1) {
                layoutManager.setSpanCount(1);
            } else {
                ActivityGenericList.this.onItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the column count again from resources, which also undoes the single-column layout
        // set by dragging.
        if (layoutManager != null) layoutManager.setSpanCount(getResources().getInteger(R.integer.grid_column_count));
    }
}
