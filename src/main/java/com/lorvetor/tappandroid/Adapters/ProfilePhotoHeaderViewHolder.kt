/*
 * Caches the photo header's image view and name text view, both found once when the holder is
 * built.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ProfilePhotoHeaderViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val profilePhotoImageView = view?.findViewById<ImageView>(R.id.profilePhotoImageView)
    val textView = view?.findViewById<TextView>(R.id.nameTextView)
}
