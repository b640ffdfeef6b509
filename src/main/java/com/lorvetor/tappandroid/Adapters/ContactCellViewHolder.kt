/*
 * Looks up the icon, name and tapped text views of a contact row once, when the holder is made;
 * each is null if the view is null or lacks that id.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ContactCellViewHolder(view: View?): RecyclerView.ViewHolder(view)
{
    //region Properties

    val container = view
    val iconImageView = view?.findViewById<ImageView>(R.id.iconImageView)
    val nameTextView = view?.findViewById<TextView>(R.id.nameTextView)
    val tappedTextView = view?.findViewById<TextView>(R.id.tappedTextView)

    //endregion
}
