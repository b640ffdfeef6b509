/*
 * Callback through which a list row asks to start dragging its holder.
 */
package com.lorvetor.tappandroid

import android.support.v7.widget.RecyclerView

interface OnStartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
