/*
 * Adds a single Delete Contact row under a spacer header to the edit screen's sectioned list, with
 * the title in the error red colour. Tapping the row's container calls delete() on the
 * EditContactActivity the section was built with. The section keeps no state of its own.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lorvetor.tappandroid.Adapters.HeaderSpaceViewHolder
import com.lorvetor.tappandroid.Adapters.ProfileLinkButtonViewHolder
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class ButtonEditSection(context: Context) : StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.layout_profile_link_button_cell)
        .headerResourceId(R.layout.layout_header_space)
        .build()) {

    /**
     * Throws ClassCastException if the section is built with any other Context.
     */
    val context: EditContactActivity = context as EditContactActivity

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as? ProfileLinkButtonViewHolder
        itemHolder?.titleTextView?.text = "Delete Contact"
        itemHolder?.titleTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorErrorRed))

        // The listener is set again on every bind, replacing the earlier one.
        itemHolder?.container?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                context.delete()
            }

        })
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfileLinkButtonViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return HeaderSpaceViewHolder(view)
    }

    /**
     * Always one row, whatever the contact holds.
     */
    override fun getContentItemsTotal(): Int {
        return 1
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
    }
}
