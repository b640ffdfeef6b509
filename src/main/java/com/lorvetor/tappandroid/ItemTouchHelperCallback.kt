/*
 * Connects ItemTouchHelper gestures to an ItemTouchHelperAdapter. A long press starts an up or
 * down drag, and each step of the drag is passed on as a move between two adapter positions.
 * Swipes would be passed on as dismissals, but isItemViewSwipeEnabled returns false, so swipe
 * gestures are switched off.
 */
package com.lorvetor.tappandroid

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

class ItemTouchHelperCallback(val mAdapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        // Drags are limited to the vertical axis, and swipes to the start and end edges.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
        // Either position may be null and is passed on unchanged. Returning true tells
        // ItemTouchHelper to accept the move and keep dragging.
        mAdapter.onItemMove(viewHolder?.adapterPosition, target?.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
        mAdapter.onItemDismiss(viewHolder?.adapterPosition)
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }
}
