/*
 * Holds the title and action text views of a button cell, found once by id.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ButtonCellViewHolder(view: View?): RecyclerView.ViewHolder(view)
{
    //region Properties

    val container = view
    val buttonTitleTextView = view?.findViewById<TextView>(R.id.buttonTitleTextView)
    val buttonActionTextView = view?.findViewById<TextView>(R.id.buttonActionTextView)
    /**
     * Starts null and is never set here, so readers must handle null.
     */
    var key: String? = null

    //endregion
}
