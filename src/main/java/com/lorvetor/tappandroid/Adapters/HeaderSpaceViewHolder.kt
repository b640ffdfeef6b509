/*
 * Gives a RecyclerView row that has no child views to look up or bind.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class HeaderSpaceViewHolder(view: View?) : RecyclerView.ViewHolder(view)
