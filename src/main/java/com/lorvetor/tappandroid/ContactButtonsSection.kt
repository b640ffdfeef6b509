/*
 * Renders the action buttons under a contact's details as one section of a sectioned RecyclerView
 * adapter, with one cell per entry in details. Tapping a BUTTON_SMS entry opens an SMS to its
 * value. Tapping a BUTTON_CALL entry goes through the hosting ContactDetailActivity, so the call
 * permission is checked first.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import com.lorvetor.tappandroid.Adapters.ProfileLinkButtonViewHolder
import com.lorvetor.tappandroid.Managers.Contact
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import org.jetbrains.anko.sendSMS

class ContactButtonsSection(context: Context, public var details: MutableList<ContactDetail>, val contact: Contact): StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.layout_profile_link_button_cell)
        .build()) {

    /**
     * The constructor needs the context to be a ContactDetailActivity; any other context fails
     * this cast when the section is built.
     */
    val context: ContactDetailActivity = context as ContactDetailActivity

    override fun getContentItemsTotal(): Int {
        return details.size
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        val itemHolder = holder as? ProfileLinkButtonViewHolder
        val item = details.get(position)

        itemHolder?.titleTextView?.text = item.title

        itemHolder?.container?.setOnClickListener({
            val value = item.value
            // The value is null when the contact has no phone number, so the tap only logs.
            if (value != null) {
                if (item.type == ContactDetailType.BUTTON_SMS) {
                    context.sendSMS(value)
                }
                else if (item.type == ContactDetailType.BUTTON_CALL) {
                    context.attemptMakeCall(value)
                }
            }
            Log.w("Def", "Tapped button for " + itemHolder?.adapterPosition)
        })
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfileLinkButtonViewHolder(view)
    }
}
