/*
 * Supplies one section of a sectioned RecyclerView adapter: a fixed header and one cell per
 * service. Each cell's text and button depend on the activity's keyedData map, which
 * SetUpProfileActivity owns and this class both reads and writes. A successful login stores the
 * returned id under the service key and a successful logout removes it. In both cases the same
 * cell is then rebound in place.
 */
package com.lorvetor.tappandroid.Onboarding

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast
import com.lorvetor.tappandroid.Adapters.EditFieldDef
import com.lorvetor.tappandroid.Adapters.SectionTitleHeaderViewHolder
import com.lorvetor.tappandroid.Adapters.SocialButtonCellViewHolder
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.ProfileDataType
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Helpers.atified
import com.lorvetor.tappandroid.Managers.SocialManager
import com.lorvetor.tappandroid.R
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * The connect-accounts list of the set-up screen: one row per TappKeys.socialKeys entry, connected
 * when the activity's keyedData holds a value for its key.
 */
class SocialSection(val context: SetUpProfileActivity): StatelessSection(
        SectionParameters.builder()
                .itemResourceId(R.layout.layout_social_button_cell)
                .headerResourceId(R.layout.layout_section_title_header)
                .build()) {

    /**
     * Built on first access and then kept. A missing title falls back to "", a missing type falls
     * back to SOCIAL_LOGIN, and a missing icon stays null, which later clears the image.
     */
    val socialServices: List<EditFieldDef> by lazy {
        TappKeys.socialKeys.map {
            EditFieldDef(it, TappKeys.profileDataTitles[it] ?: "", "",
                    TappKeys.serviceIcons[it], TappKeys.profileDataTypes[it] ?: ProfileDataType.SOCIAL_LOGIN)
        }
    }

    /**
     * This counts content rows only. The header is added by the section library.
     */
    override fun getContentItemsTotal(): Int {
        return socialServices.count()
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return SocialButtonCellViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return SectionTitleHeaderViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A nullable cast. With any other holder type, h is null and every call below, including
        // setting the click listener, does nothing.
        val h = holder as? SocialButtonCellViewHolder
        val def = socialServices[position]
        val keyedData = context.keyedData

        h?.titleTextView?.text = def.title
        if (def.image != null) {
            h?.imageView?.setImageBitmap(def.image)
        } else {
            h?.imageView?.setImageDrawable(null)
        }

        // A null, empty or whitespace-only value counts as not connected.
        if (keyedData[def.key].isNullOrBlank()) {
            h?.subTitleTextView?.text = ""
            h?.button?.text = "Log In"
            h?.button?.background = ContextCompat.getDrawable(context, R.drawable.button_blue_bordered)
            h?.button?.setTextColor(ContextCompat.getColor(context, R.color.color_button_blue_text))
        } else {
            // For Facebook and LinkedIn, this subtitle is overwritten just below by the account's
            // full name.
            h?.subTitleTextView?.text = keyedData[def.key]?.atified
            h?.button?.text = "Sign Out"
            h?.button?.background = ContextCompat.getDrawable(context, R.drawable.button_blue)
            h?.button?.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            // Keys are compared with string resources, so the keys in TappKeys must equal these
            // resource values for the special cases to apply.
            if (def.key == context.getString(R.string.profileDataKeyFacebook)) {
                h?.subTitleTextView?.text = User.currentUser?.accountData?.facebookFullName
            } else if (def.key == context.getString(R.string.profileDataKeyLinkedIn)) {
                h?.subTitleTextView?.text = User.currentUser?.accountData?.linkedInFullName
            }
        }

        // The map is read again at click time rather than at bind time, so the branch follows the
        // current state.
        h?.button?.setOnClickListener {
            if (keyedData[def.key].isNullOrBlank()) {
                // On failure or a null id, nothing changes and the cell keeps showing Log In.
                SocialManager.doSocialLogin(def.key, context) { serviceID: String?, success: Boolean ->
                    if (success && serviceID != null) {
                        keyedData[def.key] = serviceID
                        // Rebinding the same holder refreshes the texts, colours and this listener
                        // to match the updated map.
                        onBindItemViewHolder(holder, position)
                    }
                }
            } else {
                // The only way to log in can't be disconnected: with no email, Twitter and
                // Facebook each need the other.
                val other = when (def.key) {
                    // For example, disconnecting Twitter checks Facebook. Any other service gets
                    // null and is never blocked.
                    context.getString(R.string.profileDataKeyTwitter) -> context.getString(R.string.profileDataKeyFacebook)
                    context.getString(R.string.profileDataKeyFacebook) -> context.getString(R.string.profileDataKeyTwitter)
                    else -> null
                }
                // Blocked only when all three hold: the user has no email, the service is Twitter
                // or Facebook, and the other of the two is not connected. A null currentUser
                // counts as having no email.
                if (User.currentUser?.email.isNullOrBlank() && other != null && keyedData[other].isNullOrBlank()) {
                    Toast.makeText(context, "Sorry, you can't disconnect your only login method.", Toast.LENGTH_LONG).show()
                } else {
                    SocialManager.logOutFrom(def.key, context) { success: Boolean ->
                        if (success) {
                            // The key is removed rather than blanked. Either way it reads as not
                            // connected above.
                            keyedData.remove(def.key)
                            onBindItemViewHolder(holder, position)
                        }
                    }
                }
            }
        }
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val h = holder as? SectionTitleHeaderViewHolder
        // The header text is fixed and set on every bind.
        h?.sectionTitleTextView?.text = "CONNECT ACCOUNTS:"
    }
}
