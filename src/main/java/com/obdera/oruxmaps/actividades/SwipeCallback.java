/*
 * Connects ItemTouchHelper gestures to CacheAdapter: a swipe asks to confirm deleting the row, and
 * a drag reorders the displayed list through onItemMoved.
 */
package com.obdera.oruxmaps.actividades;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    public final ActivityCaches.CacheAdapter adapter;

    public SwipeCallback(ActivityCaches activityCaches, int dragDirs, int swipeDirs, ActivityCaches.CacheAdapter adapter) {
        super(dragDirs, swipeDirs);
        this.adapter = adapter;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        adapter.showDeleteConfirm(holder, direction);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        int sourcePosition = source.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();
        adapter.onItemMoved(sourcePosition, targetPosition);
        // Returning true reports the move as done, even when onItemMoved only collapsed the grid.
        return true;
    }
}
