/*
 * Shows contacts as checkable rows for multi-selection, keeping the picked Contact objects in
 * selection and supplying fast-scroller index labels. Binding reads selection to choose the on or
 * off checkbox drawable. A click toggles membership, plays a short scale animation that swaps the
 * drawable halfway, then calls changedSelection on the hosting InviteActivity.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import br.com.stickyindex.view.FastScrollerLabelPublisher

import com.lorvetor.tappandroid.Adapters.ContactSelectionCellViewHolder
import com.lorvetor.tappandroid.Managers.Contact

class ContactsSelectionAdapter(val context: Context, contacts: List<Contact>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollerLabelPublisher {
    var allContacts: List<Contact>
    var contacts: List<Contact>
    /**
     * Membership uses Contact equality through ArrayList.contains, a linear scan; the list
     * outlives rebinding, so checked state is restored whenever a row is bound again.
     */
    var selection: ArrayList<Contact> = ArrayList<Contact>()


    init {
        this.allContacts = contacts
        this.contacts = contacts
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ContactSelectionCellViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.layout_contact_selection_cell, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as ContactSelectionCellViewHolder
        val item = contacts.get(position)

        itemHolder.nameTextView?.text = item.displayName

        // The drawable is set on every bind because recycled holders keep the last row's image.
        if (selection.contains(item)) {
            itemHolder.checkBoxImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_1))
        } else {
            itemHolder.checkBoxImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editoff_1))
        }

        itemHolder.container?.setOnClickListener(object : View.OnClickListener {
            // context must be an InviteActivity; the cast at the end of this handler throws
            // otherwise.
            override fun onClick(view: View) {
                // selection changes before the animation starts, so changedSelection already sees
                // the new state while the icon is still switching.
                if (selection.contains(item)) {
                    selection.remove(item)
                    // Both pivots use half the measured width, centring the scale on a square
                    // icon, e.g. width 48 gives pivot (24, 24).
                    itemHolder.checkBoxImageView?.pivotX = (itemHolder.checkBoxImageView?.measuredWidth?.toFloat() ?: 40f) / 2
                    itemHolder.checkBoxImageView?.pivotY = (itemHolder.checkBoxImageView?.measuredWidth?.toFloat() ?: 40f) / 2
                    // Deselect grows to 1.2x over 100 ms, swaps to the off drawable when that
                    // ends, then eases back to 1x over another 100 ms.
                    itemHolder.checkBoxImageView?.animate()?.scaleX(1.2f)?.scaleY(1.2f)?.setDuration(100)?.withEndAction(object : Runnable {
                        override fun run() {
                            itemHolder.checkBoxImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editoff_1))
                            itemHolder.checkBoxImageView?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(100)?.setInterpolator(DecelerateInterpolator())?.start()
                        }
                    })?.start()
                } else {
                    selection.add(item)

                    itemHolder.checkBoxImageView?.pivotX = (itemHolder.checkBoxImageView?.measuredWidth?.toFloat() ?: 40f) / 2
                    itemHolder.checkBoxImageView?.pivotY = (itemHolder.checkBoxImageView?.measuredWidth?.toFloat() ?: 40f) / 2
                    // Select shrinks to 0.8x instead, with the same drawable swap and decelerating
                    // 100 ms return.
                    itemHolder.checkBoxImageView?.animate()?.scaleX(0.8f)?.scaleY(0.8f)?.setDuration(100)?.withEndAction(object : Runnable {
                        override fun run() {
                            itemHolder.checkBoxImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.editon_1))
                            itemHolder.checkBoxImageView?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(100)?.setInterpolator(android.view.animation.DecelerateInterpolator())?.start()
                        }
                    })?.start()
                }
                (context as InviteActivity).changedSelection()
            }
        })
    }

    /**
     * Same rule as the contacts list: an empty list gives "", a leading digit or missing sortKey
     * gives "#", otherwise the uppercased first character, e.g. "anna" gives "A".
     */
    override fun getLabel(index: Int): String {
        if (contacts.size == 0)
            return ""

        var contactName: String? = contacts[index].sortKey

        if (contactName != null && contactName.length > 0) {
            if (Character.isDigit(contactName[0]))
                return "#"
            else
                return contactName.substring(0, 1).toUpperCase()
        }

        return "#"
    }
}
