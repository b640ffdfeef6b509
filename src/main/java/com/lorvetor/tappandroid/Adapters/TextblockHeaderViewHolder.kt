/*
 * Caches a text block header's single text view, which is looked up by the nameTextView id.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lorvetor.tappandroid.R

class TextblockHeaderViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val textView = view?.findViewById<TextView>(R.id.nameTextView)

}
