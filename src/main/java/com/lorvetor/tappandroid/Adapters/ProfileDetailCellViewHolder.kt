/*
 * Caches a detail row's title and value text views once per holder; each is null when view is null
 * or lacks that id.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ProfileDetailCellViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val container = view
    val titleTextView = view?.findViewById<TextView>(R.id.titleTextView)
    val valueTextView = view?.findViewById<TextView>(R.id.valueTextView)
}
