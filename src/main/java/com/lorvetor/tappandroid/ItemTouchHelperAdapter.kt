/*
 * Lets an adapter react to rows that are moved or dismissed; positions may be null.
 */
package com.lorvetor.tappandroid

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int?, toPosition: Int?)
    fun onItemDismiss(position: Int?)
}
