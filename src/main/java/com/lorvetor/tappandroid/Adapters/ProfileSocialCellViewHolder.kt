/*
 * Caches a social row's image, title, subtitle and button when the holder is built, each null if
 * view is null or lacks the id; SocialButtonCellViewHolder declares the same four lookups.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ProfileSocialCellViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val imageView = view?.findViewById<ImageView>(R.id.imageView)
    val titleTextView = view?.findViewById<TextView>(R.id.titleTextView)
    val subTitleTextView = view?.findViewById<TextView>(R.id.subTitleTextView)
    val button = view?.findViewById<Button>(R.id.button)
}
