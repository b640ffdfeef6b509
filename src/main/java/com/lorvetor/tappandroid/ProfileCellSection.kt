/*
 * Shows one list section of profile service cells built from the current user's account data. Mode
 * 0 lists the keys the user shows; any other mode lists available keys that are not shown, and
 * only while editing. Every key list is read fresh from account data on each access. Outside
 * editing, a tap toggles whether a key is activated in the personal or professional list; in
 * editing, the edit button moves keys between shown and not shown. Each change is written back,
 * saved in the background and followed by a call to the externally assigned adapter; drags are
 * started through the externally assigned itemTouchHelper.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.animation.DecelerateInterpolator
import com.lorvetor.tappandroid.Adapters.ProfileCellViewHolder
import com.lorvetor.tappandroid.DataObjects.AccountData
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Helpers.atified
import com.lorvetor.tappandroid.Helpers.toList
import com.lorvetor.tappandroid.Helpers.toPxFromDp
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.Collections

/**
 * professional picks the professional or personal key lists, and mode picks what the section
 * lists; editing is only read while binding, so a change shows once the rows are bound again.
 */
class ProfileCellSection(val professional: Boolean, val mode: Int, var editing: Boolean, val context: Context) : StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.layout_profile_cell)
        .build()), ItemTouchHelperAdapter, OnStartDragListener {
    /**
     * Notified after every data change; if it is null the data is still saved but the list is not
     * refreshed.
     */
    var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    /**
     * onStartDrag forwards to this, so drag handle touches do nothing while it is null.
     */
    var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Read from User.currentUser on every access; when it is null, every derived key list is empty
     * and every write below is skipped.
     */
    val accountData: AccountData?
        get() = User.currentUser?.accountData
    /**
     * Fixed order of all known profile keys, which availableKeys keeps.
     */
    val allKeys: List<String>
        get() = TappKeys.profileDataKeys
    /**
     * Keys from allKeys whose stored string is present and not blank, in allKeys order; a key
     * stored as "  " is left out.
     */
    val availableKeys: List<String>
        get() {
            val availableKeys: MutableList<String> = mutableListOf()
            // With no account data the result is an empty list.
            val accountData = accountData ?: return availableKeys
            for (key in allKeys) {
                if (accountData.has(key) && !accountData.getString(key).isNullOrBlank()) {
                    availableKeys.add(key)
                }
            }
            return availableKeys
        }
    /**
     * The activated subset for the chosen side, stored under professionalKeys or personalKeys, or
     * empty when missing.
     */
    val activatedKeys: List<String>
        get() {
            if (professional) {
                return accountData?.professionalKeys?.toList() ?: listOf<String>()
            } else {
                return accountData?.personalKeys?.toList() ?: listOf<String>()
            }
        }

    /**
     * The shown keys for the chosen side, in their stored order, which is also the on-screen order
     * in mode 0.
     */
    val shownKeys: List<String>
        get() {
            if (professional) {
                return accountData?.shownProfessionalKeys?.toList() ?: listOf<String>()
            } else {
                return accountData?.shownPersonalKeys?.toList() ?: listOf<String>()
            }
        }

    /**
     * Keeps available order: available [a, b, c] minus shown [b] gives [a, c].
     */
    val notShownKeys: List<String>
        get() = this.availableKeys.minus(shownKeys)

    override
    /**
     * Mode 0 counts shown keys whether or not editing; the other mode has no rows unless editing.
     */
    fun getContentItemsTotal(): Int {
        if (mode == 0) {
            return this.shownKeys.count()
        } else {
            return if (editing) this.notShownKeys.count() else 0
        }
    }

    override
    /**
     * Re-reads the same list that getContentItemsTotal counted, so a position indexes the matching
     * key.
     */
    fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as? ProfileCellViewHolder
        val key: String
        if (mode == 0) {
            key = this.shownKeys.get(position)
        } else {
            key = this.notShownKeys.get(position)
        }

        // Raw stored value, shown as the subtitle for most services.
        var username = accountData?.getString(key)
        // Activated keys get the accent title and the check_8 image; the highlight bar is hidden
        // while editing.
        if (activatedKeys.contains(key)) {
            itemHolder?.highlightBar?.setVisibility(if (editing) INVISIBLE else VISIBLE)
            itemHolder?.serviceTitleTextView?.setTextColor(context.getResources().getColor(R.color.colorAccent))
            itemHolder?.checkboxImageView?.setImageDrawable(context.getResources().getDrawable(R.drawable.check_8))
        } else {
            itemHolder?.highlightBar?.setVisibility(INVISIBLE)
            itemHolder?.serviceTitleTextView?.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
            itemHolder?.checkboxImageView?.setImageDrawable(context.getResources().getDrawable(R.drawable.check_10))
        }
        // Facebook and LinkedIn show the stored full name under their own key instead of the key's
        // value.
        if (key == context.getString(R.string.profileDataKeyFacebook) || key == context.getString(R.string.profileDataKeyLinkedIn)) {
            if (key == context.getString(R.string.profileDataKeyFacebook)) {
                itemHolder?.serviceUsernameTextView?.setText(accountData?.getString(context.getString(R.string.profileDataKeyFacebookFullName)))
            } else if (key == context.getString(R.string.profileDataKeyLinkedIn)) {
                itemHolder?.serviceUsernameTextView?.setText(accountData?.getString(context.getString(R.string.profileDataKeyLinkedInFullName)))
            } else {
                itemHolder?.serviceUsernameTextView?.setText("")
            }
        } else {
            // These three services pass the value through atified before display.
            if (key == context.getString(R.string.profileDataKeyInstagram) || key == context.getString(R.string.profileDataKeyTwitter) || key == context.getString(R.string.profileDataKeySnapchat)) {
                username = username?.atified
            }
            itemHolder?.serviceUsernameTextView?.setText(username)
        }

        // Icon and title are looked up by key in TappKeys maps.
        itemHolder?.serviceIconImageView?.setImageBitmap(TappKeys.monochromeServiceIcons[key])
        itemHolder?.serviceTitleTextView?.setText(TappKeys.profileDataTitles[key])

        // Editing hides the icon and checkbox and shows the edit button, whose image depends on
        // mode; only mode 0 shows the drag handle.
        if (this.editing) {
            itemHolder?.dragHandleImageView?.setVisibility(if (this.mode == 1) INVISIBLE else VISIBLE)
            itemHolder?.editDeleteImageView?.setVisibility(VISIBLE)
            itemHolder?.serviceIconImageView?.setVisibility(INVISIBLE)
            itemHolder?.checkboxImageView?.setVisibility(INVISIBLE)
            if (mode == 0) {
                itemHolder?.editDeleteImageView?.setImageDrawable(context.getResources().getDrawable(R.drawable.editon_3))
            } else {
                itemHolder?.editDeleteImageView?.setImageDrawable(context.getResources().getDrawable(R.drawable.editon_4))
            }
        } else {
            itemHolder?.dragHandleImageView?.setVisibility(INVISIBLE)
            itemHolder?.editDeleteImageView?.setVisibility(INVISIBLE)
            itemHolder?.serviceIconImageView?.setVisibility(VISIBLE)
            itemHolder?.checkboxImageView?.setVisibility(VISIBLE)
        }


        // The listener captures this binding's key and holder, so it acts on the key the row had
        // when it was bound.
        itemHolder?.container?.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                // toggle activation
                if (!editing) {
                    if (activatedKeys.contains(key)) {
                        // Copies the activated list, drops the key and writes the whole list back
                        // under the side's field before saving.
                        var keys = activatedKeys.toMutableList()
                        keys.remove(key)
                        accountData?.put(if (professional) "professionalKeys" else "personalKeys", keys)
                        accountData?.saveInBackground()
                        itemHolder?.highlightBar?.setVisibility(INVISIBLE)
                        itemHolder?.serviceTitleTextView?.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                        // The pivot is half the measured width on both axes, so the checkbox
                        // scales around its centre.
                        itemHolder?.checkboxImageView?.setPivotX((itemHolder.checkboxImageView?.measuredWidth?.toFloat() ?: 40f) / 2)
                        itemHolder?.checkboxImageView?.setPivotY((itemHolder.checkboxImageView?.measuredWidth?.toFloat() ?: 40f) / 2)
                        // Grows to 1.2 over 100 ms, swaps to the unchecked image at the peak, then
                        // eases back to 1.0 over 100 ms.
                        itemHolder?.checkboxImageView?.animate()?.scaleX(1.2f)?.scaleY(1.2f)?.setDuration(100)?.withEndAction(Runnable {
                            itemHolder.checkboxImageView?.setImageDrawable(context.getResources().getDrawable(R.drawable.check_10))
                            itemHolder.checkboxImageView?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.setDuration(100)?.setInterpolator(DecelerateInterpolator())?.start()
                        })?.start()
                    } else {
                        // Appends the key to the end of the activated list.
                        var keys = activatedKeys.toMutableList()
                        keys.add(key)
                        accountData?.put(if (professional) "professionalKeys" else "personalKeys", keys)
                        accountData?.saveInBackground()

                        // The highlight bar starts 100 dp to the left and slides in over 150 ms.
                        itemHolder?.highlightBar?.setTranslationX(-100.toPxFromDp(context).toFloat())
                        itemHolder?.highlightBar?.setVisibility(VISIBLE)
                        itemHolder?.highlightBar?.animate()?.translationX(0.0f)?.setDuration(150)?.start()
                        itemHolder?.serviceTitleTextView?.setTextColor(context.getResources().getColor(R.color.colorAccent))
                        itemHolder?.checkboxImageView?.setPivotX((itemHolder.checkboxImageView?.measuredWidth?.toFloat() ?: 40f) / 2)
                        itemHolder?.checkboxImageView?.setPivotY((itemHolder.checkboxImageView?.measuredWidth?.toFloat() ?: 40f) / 2)
                        // Shrinks to 0.8, swaps to the checked image, then eases back to full
                        // size.
                        itemHolder?.checkboxImageView?.animate()?.scaleX(0.8f)?.scaleY(0.8f)?.setDuration(100)?.withEndAction(Runnable {
                            itemHolder.checkboxImageView?.setImageDrawable(context.getResources().getDrawable(R.drawable.check_8))
                            itemHolder.checkboxImageView?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.setDuration(100)?.setInterpolator(DecelerateInterpolator())?.start()
                        })?.start()
                    }
                } else {
                    // Add cell to shown list
                    if (mode == 1) {
                        var keys = shownKeys.toMutableList()
                        keys.add(key)
                        accountData?.put(if (professional) "shownProfessionalKeys" else "shownPersonalKeys", keys)
                        accountData?.saveInBackground()

                        // A full refresh is used because the row counts of this section and of any
                        // section listing shown keys change.
                        adapter?.notifyDataSetChanged()
                    }

                }
            }
        })

        // The edit button hides a shown key in mode 0 and shows a hidden key in the other mode.
        itemHolder?.editDeleteImageView?.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                Log.w("Def", "clicked edit delete thingy")
                // Remove cell from shown list or add it to it
                if (mode == 0) {
                    // Hiding a key also removes it from the activated list, so a hidden key is
                    // never left active; one save covers both writes.
                    var keys = shownKeys.toMutableList()
                    keys.remove(key)
                    accountData?.put(if (professional) "shownProfessionalKeys" else "shownPersonalKeys", keys)

                    // remove from active
                    if (activatedKeys.contains(key)) {
                        keys = activatedKeys.toMutableList()
                        keys.remove(key)
                        accountData?.put(if (professional) "professionalKeys" else "personalKeys", keys)
                    }
                    accountData?.saveInBackground()

                    adapter?.notifyDataSetChanged()
                } else {
                    // A newly shown key goes to the end of the shown order.
                    var keys = shownKeys.toMutableList()
                    keys.add(key)
                    accountData?.put(if (professional) "shownProfessionalKeys" else "shownPersonalKeys", keys)
                    accountData?.saveInBackground()

                    adapter?.notifyDataSetChanged()
                }
            }
        })

        // ACTION_DOWN on the handle starts the drag at once; returning true consumes every touch
        // event on the handle.
        itemHolder?.dragHandleImageView?.setOnTouchListener(object : View.OnTouchListener {
            override
            fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN && itemHolder != null) {
                    onStartDrag(itemHolder)
                }
                return true
            }
        })


        // Runs on every bind, so rows fade in again when rebound after scrolling or a refresh.
        setAnimation(itemHolder?.container, position)
    }

    /**
     * Sets the view transparent, then animates it to full opacity over 200 ms.
     */
    fun setAnimation(view: View?, position: Int) {
        // Fade the bound view in
        if (view != null) {
            view.setAlpha(0f);
            view.animate().alpha(1.0f).setDuration(200).start();
        }
    }

    override
    fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfileCellViewHolder(view)
    }

    override
    /**
     * Only mode 0 reorders, using the positions as indices into shownKeys and moving one item by
     * adjacent swaps; [a, b, c, d] from 0 to 2 gives [b, a, c, d], then [b, c, a, d].
     */
    fun onItemMove(fromPosition: Int?, toPosition: Int?) {
        if (fromPosition != null && toPosition != null) {
            if (mode == 0) {
                val keys = shownKeys.toMutableList()
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        Collections.swap(keys, i, i + 1)
                    }
                } else {
                    // Moving up works the same way: from 3 to 1, [a, b, c, d] becomes [a, b, d,
                    // c], then [a, d, b, c].
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(keys, i, i - 1)
                    }
                }
                accountData?.put(if (professional) "shownProfessionalKeys" else "shownPersonalKeys", keys)
                accountData?.saveInBackground()
                // Only the move is reported, so the other rows are not rebound.
                adapter?.notifyItemMoved(fromPosition, toPosition)
            }
            // Logged in every mode, including moves that change nothing.
            Log.w("Def", "Move $fromPosition to $toPosition")
        }
    }

    override
    /**
     * Dismissal only logs; no key list is changed.
     */
    fun onItemDismiss(position: Int?) {
        Log.w("Def", "dismiss $position")
    }

    override
    /**
     * Hands the holder to itemTouchHelper, which runs the drag and reports moves back through
     * onItemMove.
     */
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(viewHolder)
    }
}
