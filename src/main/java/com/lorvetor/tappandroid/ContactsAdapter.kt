/*
 * Binds a list of Contact records into RecyclerView rows and supplies one-character index labels
 * to the sticky fast-scroller. Each row shows the name and, depending on tappId or invitationId, a
 * dated status line and an accent-tinted icon. Tapping a row stores the contact in ContactsManager
 * and opens ContactDetailActivity with a slide transition.
 */
package com.lorvetor.tappandroid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView

import br.com.stickyindex.view.FastScrollerLabelPublisher

import com.lorvetor.tappandroid.Adapters.ContactCellViewHolder
import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Managers.ContactsManager

import java.text.DateFormat

class ContactsAdapter(val context: Context, contacts: List<Contact>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollerLabelPublisher {
    /**
     * allContacts and contacts start as the same list; only contacts is read for counts, binding
     * and labels, so replacing it and notifying the adapter changes what is shown.
     */
    var allContacts: List<Contact>
    var contacts: List<Contact>
    /**
     * Locale-aware date format taken from the context once and reused for every Tapped on /
     * Invited on line.
     */
    val dateFormat: DateFormat


    init {
        this.allContacts = contacts
        this.contacts = contacts
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ContactCellViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.layout_contact_cell, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Holders come from onCreateViewHolder, which only builds ContactCellViewHolder, so this
        // cast holds for rows this adapter created.
        val cellHolder = holder as ContactCellViewHolder
        val item = contacts.get(position)

        cellHolder.nameTextView?.text = item.displayName

        // Every branch sets text, visibility and colour filter because recycled holders keep the
        // previous row's values; tappId is checked first, so a contact with both ids shows Tapped.
        if (item.tappId.isNullOrBlank() && item.invitationId.isNullOrBlank()) {
            cellHolder.tappedTextView?.text = ""
            cellHolder.tappedTextView?.visibility = View.GONE
            cellHolder.iconImageView?.colorFilter = null
        } else if (!item.tappId.isNullOrBlank()) {
            cellHolder.tappedTextView?.text = "Tapped"
            // Without a tappedTime the plain Tapped label stays.
            if (item.tappedTime != null)
                cellHolder.tappedTextView?.text = "Tapped on ${dateFormat.format(item.tappedTime)}"

            cellHolder.tappedTextView?.visibility = View.VISIBLE

            cellHolder.iconImageView?.setColorFilter(context.resources.getColor(R.color.colorAccent))
        } else if (!item.invitationId.isNullOrBlank()) {
            cellHolder.tappedTextView?.text = "Invited"
            if (item.invitationTime != null)
                cellHolder.tappedTextView?.text = "Invited on ${dateFormat.format(item.invitationTime)}"

            cellHolder.tappedTextView?.visibility = View.VISIBLE

            cellHolder.iconImageView?.setColorFilter(context.resources.getColor(R.color.colorAccent))
        }

        cellHolder.container?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The Intent carries no extras, so this shared field is how the chosen contact is
                // handed over here.
                ContactsManager.displayingContact = item
                val intent = Intent(context, ContactDetailActivity::class.java)
                // context must be an Activity, since the next line casts it to apply the slide
                // animations after startActivity.
                context.startActivity(intent)
                (context as Activity).overridePendingTransition(R.anim.slidein, R.anim.slideouttoleft)
            }
        })
    }

    override fun getLabel(index: Int): String {
        // An empty list yields an empty label instead of indexing into it.
        if (contacts.size == 0)
            return ""

        var contactName: String? = contacts[index].sortKey

        // Digits collapse into #, letters give their uppercased first character, e.g. sortKey
        // "smith" gives "S" and "42nd" gives "#"; a null or empty sortKey also falls through to #.
        if (contactName != null && contactName.length > 0) {
            if (Character.isDigit(contactName[0]))
                return "#"
            else
                return contactName.substring(0, 1).toUpperCase()
        }

        return "#"
    }
}
