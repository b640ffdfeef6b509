/*
 * Renders the contact's header and detail rows as one section of the sectioned adapter. The header
 * shows photo, name and company, and each row shows a label and value. Tapping a row picks an
 * action by its type. Calls go through ContactDetailActivity.attemptMakeCall for the permission
 * check, while SMS, email, web and map open other apps directly.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import com.lorvetor.tappandroid.Adapters.ProfileDetailCellViewHolder
import com.lorvetor.tappandroid.Adapters.ProfileDetailPhotoHeaderViewHolder
import com.lorvetor.tappandroid.Managers.Contact
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.net.URLEncoder
import org.jetbrains.anko.browse
import org.jetbrains.anko.email
import org.jetbrains.anko.sendSMS

class ContactDetailsSection(context: Context, public var details: MutableList<ContactDetail>, val contact: Contact) : StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.layout_profile_detail_cell)
        .headerResourceId(R.layout.layout_profile_detail_photo_header)
        .build()) {

    /**
     * Construction fails unless the context is a ContactDetailActivity, which the PHONE case needs
     * for attemptMakeCall.
     */
    val context: ContactDetailActivity = context as ContactDetailActivity

    override fun getContentItemsTotal(): Int {

        return details.size
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        val itemHolder = holder as? ProfileDetailCellViewHolder
        val item = details.get(position)

        itemHolder?.titleTextView?.text = item.title
        itemHolder?.valueTextView?.text = item.value

        itemHolder?.container?.setOnClickListener(  {
            // Types with no branch here, such as the BUTTON ones, do nothing but log. A null value
            // becomes an empty string before each action.
            when (item.type) {
                ContactDetailType.PHONE -> {
                    context.attemptMakeCall(item.value ?: "")

                }
                ContactDetailType.TEXT -> {
                    context.sendSMS(item.value ?: "")
                }
                ContactDetailType.EMAIL -> {
                    context.email(item.value ?: "")
                }
                ContactDetailType.WEBSITE -> {
                    context.browse(item.value ?: "")
                }
                // The address is URL-encoded into a geo query centred on 0,0, so "1 Main St"
                // becomes "geo:0,0?q=1+Main+St".
                ContactDetailType.ADDRESS -> {

                    // Map point based on address
                    val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + URLEncoder.encode(item.value ?: "")))
                    // The intent is limited to the Google Maps app package, so other map apps are
                    // not offered.
                    mapIntent.setPackage("com.google.android.apps.maps")
                    context.startActivity(mapIntent)

                }
            }

            Log.w("Def", "Tapped button for " + itemHolder?.adapterPosition)
        })
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfileDetailCellViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfileDetailPhotoHeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {

        val headerHolder = holder as? ProfileDetailPhotoHeaderViewHolder

        // Photo sources are tried in order: a loaded bitmap first, then the thumbnail URI, then
        // the placeholder drawable.
        if (contact.image != null) {
            headerHolder?.profilePhotoImageView?.setImageBitmap(contact.image)
        }
        else if (contact.photoThumbnailUri != null) {
            val imageUri = Uri.parse(contact.photoThumbnailUri)
            headerHolder?.profilePhotoImageView?.setImageURI(imageUri)
        }
        else {
            headerHolder?.profilePhotoImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder))
        }

        headerHolder?.nameTextView?.text = contact.displayName
        headerHolder?.companyTextView?.text = contact.companyName
    }
}
