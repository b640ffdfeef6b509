/*
 * Lists a contact's postal addresses as editable rows in EditContactActivity's sectioned
 * RecyclerView, with one blank row at the end for a new address. The first bind copies
 * contact.addresses into a working list. After that, typing, label picks and deletions change the
 * ContactAddress objects in that list and set the activity's dirty flag. Deleted entries that have
 * an id are collected in deletedObjects.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableStringBuilder
import android.view.View
import com.dpizarro.uipicker.library.picker.PickerUI
import com.lorvetor.tappandroid.Adapters.ContactEditAddressViewHolder
import com.lorvetor.tappandroid.Adapters.HeaderSpaceViewHolder
import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Managers.ContactAddress
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_edit_contact.*

class AddressEditSection(context: Context, var type: EditSectionType, val contact: Contact) : StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.layout_contact_edit_address)
        .headerResourceId(R.layout.layout_header_space)
        .build()) {

    // The cast throws ClassCastException for any other Context; the picker, recycler view and
    // flags used below all belong to this activity.
    val context: EditContactActivity = context as EditContactActivity

    // Only removed entries that have an id land here; removed entries without an id are simply
    // dropped.
    var deletedObjects: MutableList<ContactAddress> = ArrayList<ContactAddress>()

    // Null until the first bind, then the same ContactAddress objects as contact.addresses plus a
    // blank entry. Field edits reach the contact's own objects, but removals leave its list
    // unchanged.
    var addresses: MutableList<ContactAddress>? = null

    // With two saved addresses this reports 3 rows: positions 0 and 1 for them and 2 for the blank
    // entry.
    override fun getContentItemsTotal(): Int {
        // Before the first bind this count comes from contact.addresses plus the blank row.
        // After that it comes from the working list, which also holds the blank row.
        return addresses?.size ?: ((contact.addresses?.size ?: 0) + 1)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as? ContactEditAddressViewHolder
        if (addresses == null) {
            addresses = ArrayList()
            contact.addresses?.forEach { addresses?.add(it) }
            // Trailing empty entry used to enter a new address
            addresses?.add(ContactAddress(null, null, null, null, null, null, null, null, null, null, null))
        }

        var addressObject = addresses?.get(position)

        addressObject?.let {

            // This flag is true only while the texts are filled in and the listeners attached; it
            // is cleared before the icon and watcher setup.
            context.updating = true
            itemHolder?.label?.text = it.label ?: "ADDRESS"
            itemHolder?.streetEditText?.text = SpannableStringBuilder(it.street ?: "")
            itemHolder?.cityEditText?.text = SpannableStringBuilder(it.city ?: "")
            itemHolder?.stateEditText?.text = SpannableStringBuilder(it.region ?: "")
            itemHolder?.postalCodeEditText?.text = SpannableStringBuilder(it.postCode ?: "")
            itemHolder?.countryEditText?.text = SpannableStringBuilder(it.country ?: "")

            itemHolder?.labelSection?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Each tap refills the shared picker and sets a new item listener, so the
                    // choice goes to the row tapped last.
                    context.pickerView.setItems(context, listOf("Home", "Work", "Other", "Address"))
                    context.pickerView.slide()

                    context.pickerView.setOnClickItemPickerUIListener(object : PickerUI.PickerUIItemClickListener {
                        override fun onItemClickPickerUI(p0: Int, p1: Int, valueResult: String) {
                            // The choice is stored upper-cased, so picking Work gives WORK, which
                            // the notify below rebinds into the label.
                            it.label = valueResult.toUpperCase()
                            context.dirty = true
                            context.recyclerView.adapter.notifyItemChanged(itemHolder.adapterPosition)
                        }
                    })
                }
            })

            itemHolder?.deleteImageButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // At least one of the five address fields must be non-null, so the untouched
                    // blank row, with all of them null, ignores the button.
                    if (it.city != null || it.country != null || it.region != null || it.postCode != null || it.street != null) {
                        if (it.id != null)
                            deletedObjects.add(it)
                        addresses?.remove(it)
                        context.dirty = true
                        // Read before the removal is notified, after which the holder has no position.
                        val removedAt = itemHolder?.adapterPosition ?: RecyclerView.NO_POSITION
                        context.recyclerView.adapter?.notifyItemRemoved(removedAt)
                        // Later rows still hold closures with their old position, so they are
                        // rebound. With removedAt 2 and an adapter count of 5 left, rows 2 to 4
                        // rebind and capture their new positions.
                        context.recyclerView.adapter?.notifyItemRangeChanged(removedAt, context.recyclerView.adapter?.itemCount!! - removedAt)
                    }
                }

            })
            context.updating = false

            if (it.id != null)
                itemHolder?.deleteImageButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_3))
            else
                itemHolder?.deleteImageButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_4))

            (itemHolder?.watcher as TextListener).position = position
            (itemHolder?.watcher as TextListener).textChangedAction = { editable: Editable?, pos: Int ->
                if (itemHolder != null) {
                    // A change is written only when the position the watcher reports matches the
                    // one captured by this bind. The target field is found by comparing the
                    // Editable with each EditText's editableText.
                    if (pos == position) {
                        if (editable == itemHolder.streetEditText?.editableText)
                            it.street = editable.toString()
                        else if (editable == itemHolder.cityEditText?.editableText)
                            it.city = editable.toString()
                        else if (editable == itemHolder.stateEditText?.editableText)
                            it.region = editable.toString()
                        else if (editable == itemHolder.postalCodeEditText?.editableText)
                            it.postCode = editable.toString()
                        else if (editable == itemHolder.countryEditText?.editableText)
                            it.country = editable.toString()
                    }
                }
            }
        }
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        // Each row gets its own TextListener, which is pointed at a new position and action on
        // every bind.
        return ContactEditAddressViewHolder(view, TextListener(context))
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return HeaderSpaceViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
    }
}
