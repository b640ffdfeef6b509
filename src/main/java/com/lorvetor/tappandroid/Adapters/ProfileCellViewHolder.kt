/*
 * Holds one profile row's views, each found once by id when the holder is built, so binding reuses
 * them without searching the layout again.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ProfileCellViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    /**
     * Mutable and null until other code assigns it; nothing in this class sets it.
     */
    var key: String? = null
    /**
     * The row's root view, kept so the whole row can be reached directly.
     */
    val container = view
    val checkboxImageView = view?.findViewById<ImageView>(R.id.checkboxImageView)
    val serviceTitleTextView = view?.findViewById<TextView>(R.id.serviceTitleLabel)
    val serviceUsernameTextView = view?.findViewById<TextView>(R.id.serviceUsernameLabel)
    val serviceIconImageView = view?.findViewById<ImageView>(R.id.serviceIconImageView)
    val dragHandleImageView = view?.findViewById<ImageView>(R.id.dragHandleImageView)
    val editDeleteImageView = view?.findViewById<ImageView>(R.id.editDeleteImageView)
    val highlightBar = view?.findViewById<View>(R.id.highlightBar)
}
