/*
 * Tells ItemTouchHelper which directions a RecyclerView item may be dragged or swiped, based on
 * the layout manager. Grids drag in all four directions with no swipe, and linear lists drag along
 * their orientation and swipe across it. Long-press drag is on by default and can be toggled, and
 * swipe is reported as off. Subclasses supply the move and swipe handling.
 */
package com.tormelio.video.widght;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public abstract class ItemMoveCallback extends ItemTouchHelper.Callback {

    private boolean dragEnabled = true;
    private boolean swipeEnabled = false;

    @Override
    public boolean isLongPressDragEnabled () {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled () {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Any other layout manager keeps 0 for both, so its items cannot move.
        int dragFlags = 0, swipeFlags = 0;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so it has to be tested first or grids
        // would get the linear flags.
        if (layoutManager instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else if (layoutManager instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
        }

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    public void setDragEnabled (boolean enabled) {
        this.dragEnabled = enabled;
    }
}
