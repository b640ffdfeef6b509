/*
 * Caches a link button row's root view and action text view; both are null when view is null.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ProfileLinkButtonViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val container = view
    val titleTextView = view?.findViewById<TextView>(R.id.buttonActionTextView)
}
