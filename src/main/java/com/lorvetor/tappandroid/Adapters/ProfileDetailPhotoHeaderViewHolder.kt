/*
 * Caches the photo header's image view and two text views when the holder is built.
 * companyTextView is looked up with the titleTextView id.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ProfileDetailPhotoHeaderViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val profilePhotoImageView = view?.findViewById<ImageView>(R.id.profilePhotoImageView)
    val nameTextView = view?.findViewById<TextView>(R.id.nameTextView)
    val companyTextView = view?.findViewById<TextView>(R.id.titleTextView)
}
