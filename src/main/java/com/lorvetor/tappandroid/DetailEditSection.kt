/*
 * Shows one section of a sectioned RecyclerView on the contact edit screen, with a Contact's phone
 * numbers, email addresses or websites as editable rows, picked by the section's type. On its
 * first bind the section copies the contact's entries of that type into a working list and adds an
 * empty entry, so the rows always end in a blank one. Until that copy exists, the row count is the
 * contact's count plus one. Each bind wires the row's text listener, label picker and delete
 * button to change the working list and notify the activity's adapter. Removed entries that have
 * an id are collected in deletedObjects, and the context must be an EditContactActivity holding
 * the recyclerView and pickerView views.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.View

import com.lorvetor.tappandroid.Adapters.ContactEditDetailViewHolder
import com.lorvetor.tappandroid.Adapters.HeaderSpaceViewHolder
import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Managers.ContactEmailAddress
import com.lorvetor.tappandroid.Managers.ContactPhoneNumber
import com.lorvetor.tappandroid.Managers.ContactWebsite

import com.dpizarro.uipicker.library.picker.PickerUI

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * Every row uses layout_contact_edit_detail and the header uses layout_header_space, both passed
 * through SectionParameters to the StatelessSection base.
 */
class DetailEditSection(context: Context, type: EditSectionType, contact: Contact): StatelessSection(SectionParameters.builder().itemResourceId(R.layout.layout_contact_edit_detail).headerResourceId(R.layout.layout_header_space).build()) {
    /**
     * The cast runs at construction, so any Context other than an EditContactActivity fails with
     * ClassCastException as soon as the section is created.
     */
    val context: EditContactActivity = context as EditContactActivity
    val contact: Contact = contact

    /**
     * Working copies stay null until the first bind of a matching type. Once filled, they rather
     * than the contact drive the row count and all edits.
     */
    var phoneNumbers: MutableList<ContactPhoneNumber>? = null
    var emailAddresses: MutableList<ContactEmailAddress>? = null
    var websites: MutableList<ContactWebsite>? = null

    /**
     * Selects which of the three lists, contact fields, default labels and picker choices every
     * method below works with.
     */
    var type: EditSectionType = type

    /**
     * Holds the removed ContactPhoneNumber, ContactEmailAddress or ContactWebsite objects, which
     * is why its element type is Any.
     */
    var deletedObjects: MutableList<Any> = mutableListOf()

    /**
     * Both paths give the same count. A contact with two phone numbers gives 2 + 1 = 3 before
     * binding, and after binding the working list holds those two plus the empty entry, also 3.
     */
    override fun getContentItemsTotal(): Int {
        when (type) {
            EditSectionType.EDITSECTION_PHONE -> {
                if (phoneNumbers != null) {
                    return phoneNumbers?.size ?: 1
                } else {
                    // one extra row for entering a new entry
                    return (contact.phoneNumbers?.size ?: 0) + 1
                }
            }
            EditSectionType.EDITSECTION_EMAIL -> {
                if (emailAddresses != null) {
                    return emailAddresses?.size ?: 1
                } else {
                    return (contact.emailAddresses?.size ?: 0) + 1
                }
            }
            EditSectionType.EDITSECTION_WEBSITE -> {
                if (websites != null) {
                    return websites?.size ?: 1
                } else {
                    return (contact.websites?.size ?: 0) + 1
                }
            }
        }

        // Reached only when type matched none of the three branches above.
        return 1
    }

    /**
     * Binds one row. It builds the working list if needed, fills the label and text from the entry
     * at position, and chooses the delete icon. It then attaches listeners that capture this
     * position and holder for later callbacks.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder: ContactEditDetailViewHolder? = if (holder is ContactEditDetailViewHolder) holder else null

        // The activity's updating flag stays true while the text and input type are written here
        // and is cleared before the text callback is retargeted.
        context.updating = true

        if (type == EditSectionType.EDITSECTION_PHONE) {
            // The list itself is new, so adding or removing rows leaves the contact's own list
            // untouched. The entry objects are the same ones, so text and label edits change them
            // directly.
            if (phoneNumbers == null) {
                phoneNumbers = mutableListOf()
                if (contact.phoneNumbers != null) {
                    for (number in contact.phoneNumbers!!) {
                        phoneNumbers?.add(number)
                    }
                }

                // empty trailing entry for adding a new number
                phoneNumbers?.add(ContactPhoneNumber(null, null, null))
            }

            // position counts from the first row of this section, and getContentItemsTotal keeps
            // it within the working list.
            val phoneNumber = phoneNumbers?.get(position)

            if (phoneNumber != null) {
                itemHolder?.label?.text = phoneNumber.label ?: "PHONE"
                itemHolder?.editText?.setText(SpannableStringBuilder(phoneNumber.number ?: ""))
                // Input type is set on every bind because RecyclerView reuses holders for
                // different rows.
                itemHolder?.editText?.inputType = InputType.TYPE_CLASS_PHONE
                // The holder's one formatter is attached once, however often the row is bound.
                itemHolder?.editText?.removeTextChangedListener(itemHolder.phoneWatcher)
                itemHolder?.editText?.addTextChangedListener(itemHolder.phoneWatcher)
            }
        } else if (type == EditSectionType.EDITSECTION_EMAIL) {
            if (emailAddresses == null) {
                emailAddresses = mutableListOf()
                if (contact.emailAddresses != null) {
                    for (address in contact.emailAddresses!!) {
                        emailAddresses?.add(address)
                    }
                }

                // empty trailing entry for adding a new address
                emailAddresses?.add(ContactEmailAddress(null, null, null))
            }

            val emailAddress = emailAddresses?.get(position)

            if (emailAddress != null) {
                itemHolder?.label?.text = emailAddress.label ?: "EMAIL"
                itemHolder?.editText?.setText(SpannableStringBuilder(emailAddress.address ?: ""))
                // The email and website rows combine TYPE_CLASS_TEXT with a variation flag using a
                // bitwise or.
                itemHolder?.editText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
        } else if (type == EditSectionType.EDITSECTION_WEBSITE) {
            if (websites == null) {
                websites = mutableListOf()
                if (contact.websites != null) {
                    for (website in contact.websites!!) {
                        websites?.add(website)
                    }
                }

                // empty trailing entry for adding a new website
                websites?.add(ContactWebsite(null, null, null))
            }

            val website = websites?.get(position)

            if (website != null) {
                itemHolder?.label?.text = website.label ?: "WEBSITE"
                itemHolder?.editText?.setText(SpannableStringBuilder(website.address ?: ""))
                itemHolder?.editText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            }
        }

        // Every row except the last, blank one gets one icon, and the last row gets the other.
        // With 3 rows, positions 0 and 1 get the first and position 2 the second.
        if (position < contentItemsTotal - 1) {
            itemHolder?.deleteImageButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_3))
        } else {
            itemHolder?.deleteImageButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_4))
        }

        // The holder keeps one TextListener. Each bind sets its position and replaces its action,
        // so only the closure from the latest bind runs, and that closure ignores any callback
        // whose pos differs from its captured position.
        context.updating = false
        (itemHolder?.watcher as TextListener).position = position
        (itemHolder?.watcher as TextListener).textChangedAction = { string, pos ->
            if (pos == position) {
                // typing into the last (empty) row appends a new empty row below it
                if (type == EditSectionType.EDITSECTION_PHONE) {
                    // The typed text goes into the entry in place, so a row cleared by typing
                    // holds an empty string rather than null.
                    if (phoneNumbers != null) {
                        phoneNumbers!![position].number = string.toString()
                        // With 3 rows, typing into position 2 appends a fourth, blank entry and
                        // notifies an insert just after this holder. contentItemsTotal then
                        // becomes 4, so further typing at position 2 adds nothing.
                        if (position == contentItemsTotal - 1 && string.toString().length > 0) {
                            phoneNumbers!!.add(ContactPhoneNumber(null, null, null))
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemInserted(itemHolder?.adapterPosition!! + 1)
                            itemHolder?.deleteImageButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_3))
                        }
                    }
                } else if (type == EditSectionType.EDITSECTION_EMAIL) {
                    // Same flow as the phone branch, writing to the entry's address.
                    if (emailAddresses != null) {
                        emailAddresses!![position].address = string.toString()
                        if (position == contentItemsTotal - 1 && string.toString().length > 0) {
                            emailAddresses!!.add(ContactEmailAddress(null, null, null))
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemInserted(itemHolder?.adapterPosition!! + 1)
                            itemHolder?.deleteImageButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_3))
                        }
                    }
                } else if (type == EditSectionType.EDITSECTION_WEBSITE) {
                    // Same flow as the phone branch, writing to the website's address.
                    if (websites != null) {
                        websites!![position].address = string.toString()
                        if (position == contentItemsTotal - 1 && string.toString().length > 0) {
                            websites!!.add(ContactWebsite(null, null, null))
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemInserted(itemHolder?.adapterPosition!! + 1)
                            itemHolder?.deleteImageButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_3))
                        }
                    }
                }
            }
        }

        // Tapping the label area loads this type's label choices into the activity's shared picker
        // and slides it in. It also replaces the picker's click listener with one tied to this
        // row.
        itemHolder?.labelSection?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (type == EditSectionType.EDITSECTION_PHONE) {
                    (context.findViewById(R.id.pickerView) as PickerUI).setItems(context, listOf("Personal", "Work", "Home", "Phone", "Other"))
                } else if (type == EditSectionType.EDITSECTION_EMAIL) {
                    (context.findViewById(R.id.pickerView) as PickerUI).setItems(context, listOf("Personal", "Work", "Home", "Email", "Other"))
                } else if (type == EditSectionType.EDITSECTION_WEBSITE) {
                    (context.findViewById(R.id.pickerView) as PickerUI).setItems(context, listOf("Homepage", "Personal", "Work", "Website", "Other"))
                }

                (context.findViewById(R.id.pickerView) as PickerUI).slide()

                (context.findViewById(R.id.pickerView) as PickerUI).setOnClickItemPickerUIListener (object : PickerUI.PickerUIItemClickListener {
                    // The chosen value is stored upper-cased as the entry's label, and
                    // notifyItemChanged rebinds the row so the label text shows it. dirty is set
                    // after every branch.
                    override fun onItemClickPickerUI(which: Int, pickerPosition: Int, valueResult: String?) {
                        if (type == EditSectionType.EDITSECTION_PHONE) {
                            if (phoneNumbers != null) {
                                // position is the one captured when the row was last bound.
                                phoneNumbers?.get(position)?.label = valueResult!!.toUpperCase()
                                (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemChanged(itemHolder!!.adapterPosition)
                            }
                        } else if (type == EditSectionType.EDITSECTION_EMAIL) {
                            if (emailAddresses != null) {
                                emailAddresses?.get(position)?.label = valueResult!!.toUpperCase()
                                (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemChanged(itemHolder!!.adapterPosition)
                            }
                        } else if (type == EditSectionType.EDITSECTION_WEBSITE) {
                            if (websites != null) {
                                websites?.get(position)?.label = valueResult!!.toUpperCase()
                                (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemChanged(itemHolder!!.adapterPosition)
                            }
                        }

                        context.dirty = true
                    }
                })
            }

        })

        // An entry is removed only when its text field is non-null. The trailing blank row is
        // built with nulls and cannot be removed, but a row emptied by typing holds "" and can.
        itemHolder?.deleteImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (type == EditSectionType.EDITSECTION_PHONE) {
                    if (phoneNumbers != null) {
                        if (phoneNumbers!![position].number != null) {
                            // only entries already stored (with an id) need deleting later
                            if (phoneNumbers!![position].id != null) {
                                // The entry is recorded before it leaves the working list, so the
                                // object is kept.
                                deletedObjects.add(phoneNumbers!![position])
                            }

                            phoneNumbers!!.remove(phoneNumbers!![position])
                            // After the removal is notified, the rows from removedAt to the end
                            // are rebound so their captured positions match the shorter list. With
                            // 10 adapter items and removedAt 4, itemCount is then 9, so 5 rows
                            // starting at 4 are rebound.
                            context.dirty = true
                            // Read before the removal is notified, after which the holder has no position.
                            val removedAt = itemHolder?.adapterPosition!!
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemRemoved(removedAt)
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemRangeChanged(removedAt, (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.itemCount - removedAt)
                        }
                    }
                } else if (type == EditSectionType.EDITSECTION_EMAIL) {
                    // Same checks as the phone branch, keyed on the address field.
                    if (emailAddresses != null) {
                        if (emailAddresses!![position].address != null) {
                            if (emailAddresses!![position].id != null) {
                                deletedObjects.add(emailAddresses!![position])
                            }

                            emailAddresses!!.remove(emailAddresses!![position])
                            context.dirty = true
                            // Read before the removal is notified, after which the holder has no position.
                            val removedAt = itemHolder?.adapterPosition!!
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemRemoved(removedAt)
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemRangeChanged(removedAt, (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.itemCount - removedAt)
                        }
                    }
                } else if (type == EditSectionType.EDITSECTION_WEBSITE) {
                    // Same checks as the phone branch, keyed on the website's address.
                    if (websites != null) {
                        if (websites!![position].address != null) {
                            if (websites!![position].id != null) {
                                deletedObjects.add(websites!![position])
                            }

                            websites!!.remove(websites!![position])
                            context.dirty = true
                            // Read before the removal is notified, after which the holder has no position.
                            val removedAt = itemHolder?.adapterPosition!!
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemRemoved(removedAt)
                            (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.notifyItemRangeChanged(removedAt, (context.findViewById(R.id.recyclerView) as RecyclerView).adapter.itemCount - removedAt)
                        }
                    }
                }
            }
        })
    }

    /**
     * Each row holder gets its own TextListener built with the activity. onBindItemViewHolder
     * casts holder.watcher back to TextListener to retarget it.
     */
    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ContactEditDetailViewHolder(view, TextListener(context))
    }

    /**
     * The header is a spacer layout, so there is nothing to fill when it is bound.
     */
    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return HeaderSpaceViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {

    }
}
