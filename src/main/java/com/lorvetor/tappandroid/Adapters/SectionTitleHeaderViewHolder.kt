/*
 * Caches a section header's title text view once, so binding only has to set its text.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lorvetor.tappandroid.R

class SectionTitleHeaderViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val sectionTitleTextView = view?.findViewById<TextView>(R.id.sectionTitleTextView)

}
