/*
 * Looks up the icon, name and check box views of a selectable contact row. The check box is a
 * plain ImageView, not a CheckBox, so it holds no checked state of its own.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ContactSelectionCellViewHolder(view: View?): RecyclerView.ViewHolder(view)
{
    //region Properties

    val container = view
    val iconImageView = view?.findViewById<ImageView>(R.id.iconImageView)
    val nameTextView = view?.findViewById<TextView>(R.id.nameTextView)
    val checkBoxImageView = view?.findViewById<ImageView>(R.id.checkBoxImageView)

    //endregion
}
