/*
 * Provides a single editable notes row, below a spacer header, for a contact in
 * EditContactActivity. Binding writes the contact's saved note into the field while the activity's
 * updating flag is raised. It then points the holder's TextListener at this contact, so each later
 * text change is stored back into contact.note.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableStringBuilder
import android.view.View
import com.lorvetor.tappandroid.Adapters.ContactEditNotesViewHolder
import com.lorvetor.tappandroid.Adapters.HeaderSpaceViewHolder
import com.lorvetor.tappandroid.Managers.Contact
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class NotesEditSection(context: Context, var type: EditSectionType, val contact: Contact) : StatelessSection(SectionParameters.builder()
    .itemResourceId(R.layout.layout_contact_edit_notes)
    .headerResourceId(R.layout.layout_header_space)
    .build()) {
    val context = context as EditContactActivity

    override fun getContentItemsTotal(): Int {
        return 1
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val h = holder as? ContactEditNotesViewHolder
        context.updating = true
        // A missing note is shown as an empty field rather than the text "null".
        h?.editText?.setText(SpannableStringBuilder(contact.note ?: ""))
        context.updating = false
        (h?.watcher as TextListener).textChangedAction = { s: Editable?, start: Int ->
            contact.note = s.toString()
        }
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        // Each holder gets its own TextListener, and its action is replaced on every bind.
        return ContactEditNotesViewHolder(view, TextListener(context))
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return HeaderSpaceViewHolder(view)
    }

    /**
     * The spacer header has no content to bind.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {

    }
}
