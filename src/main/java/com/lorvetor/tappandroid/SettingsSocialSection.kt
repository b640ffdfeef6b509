/*
 * Lists one row for each social service key in TappKeys.socialKeys, showing whether that service
 * is connected. Connection state is read from and written to the hosting SettingsActivity's
 * keyedData map, so the context must be that activity. A null or blank value for a key means the
 * service is disconnected and the row offers "Log In"; any other value means it is connected and
 * the row offers "Sign Out". Button taps call SocialManager to connect or disconnect. On success
 * the map is updated, the activity's dirty flag is set, and the same row is rebound so its label
 * and style follow the new state.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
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
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SettingsSocialSection(val context: Context): StatelessSection(
        SectionParameters.builder()
                .itemResourceId(R.layout.layout_social_button_cell)
                .headerResourceId(R.layout.layout_section_title_header)
                .build()) {

    /**
     * Built once on first access; the row count and the position lookup both index this list. A
     * missing title becomes an empty string, a missing type defaults to SOCIAL_LOGIN, and the icon
     * may stay null.
     */
    val socialServices: List<EditFieldDef> by lazy {
        TappKeys.socialKeys.map {
            EditFieldDef(it, TappKeys.profileDataTitles[it] ?: "", "",
                    TappKeys.serviceIcons[it], TappKeys.profileDataTypes[it] ?: ProfileDataType.SOCIAL_LOGIN)
        }
    }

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
        val h = holder as? SocialButtonCellViewHolder
        val def = socialServices[position]

        h?.titleTextView?.text = def.title

        // icons
        if (def.image != null) {
            h?.imageView?.setImageBitmap(def.image)
        } else {
            // The image is cleared explicitly so a recycled holder never keeps another service's
            // icon.
            h?.imageView?.setImageDrawable(null)
        }

        val keyedData = (context as SettingsActivity).keyedData

        // Null and blank values are treated the same, as not connected.
        if (keyedData[def.key].isNullOrBlank()) {
            h?.subTitleTextView?.setText("")
            h?.button?.setText("Log In")
            h?.button?.setBackground(ContextCompat.getDrawable(context, R.drawable.button_blue_bordered))
            h?.button?.setTextColor(ContextCompat.getColor(context, R.color.color_button_blue_text))
        } else {
            // The stored value is shown through atified. For Facebook and LinkedIn it is then
            // replaced by the account's full name, which may itself be null.
            h?.subTitleTextView?.setText(keyedData[def.key]?.let { it.atified })
            h?.button?.setText("Sign Out")
            h?.button?.setBackground(ContextCompat.getDrawable(context, R.drawable.button_blue))
            h?.button?.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))

            if (def.key == context.getString(R.string.profileDataKeyFacebook)) {
                h?.subTitleTextView?.text = User.currentUser?.accountData?.facebookFullName
            }
            else if (def.key == context.getString(R.string.profileDataKeyLinkedIn)) {
                h?.subTitleTextView?.text = User.currentUser?.accountData?.linkedInFullName
            }
        }

        // The state is checked again when the button is tapped, so it follows any map changes made
        // after this row was bound.
        h?.button?.setOnClickListener ({

            if (keyedData[def.key].isNullOrBlank()) {
                // log them in to this one

                SocialManager.doSocialLogin(def.key, context, { serviceID: String?, success: Boolean ->

                    if (success) {
                        keyedData[def.key] = serviceID
                        (context as? SettingsActivity)?.dirty = true
                        // Rebinding the captured holder and position redraws only this row,
                        // switching it to the Sign Out state.
                        onBindItemViewHolder(holder, position)
                    }

                })
            } else {
                // prevent disconnecting account that it's the only way to log in

                var onlyLoginMethod = false
                // check for email
                if (User.currentUser?.email.isNullOrBlank()) {

                    if (def.key == context.getString(R.string.profileDataKeyTwitter)) {
                        // check for Facebook
                        if (keyedData[context.getString(R.string.profileDataKeyFacebook)].isNullOrBlank()) {
                            Toast.makeText(context, "Sorry, you can't disconnect your only login method.", Toast.LENGTH_LONG).show()
                            onlyLoginMethod = true
                        }
                    }
                    else if (def.key == context.getString(R.string.profileDataKeyFacebook)) {
                        // check for Twitter
                        if (keyedData[context.getString(R.string.profileDataKeyTwitter)].isNullOrBlank()) {
                            Toast.makeText(context, "Sorry, you can't disconnect your only login method.", Toast.LENGTH_LONG).show()
                            onlyLoginMethod = true
                        }
                    }
                }

                // log them out of this one
                if (!onlyLoginMethod) {
                    SocialManager.logOutFrom(def.key, context, { success: Boolean ->

                        if (success) {
                            // Setting the value to null makes the blank check succeed, so the
                            // rebind shows the Log In state.
                            keyedData[def.key] = null
                            (context as? SettingsActivity)?.dirty = true
                            onBindItemViewHolder(holder, position)
                        }

                    })
                }
            }

            // Runs after every tap, whichever branch was taken.
            Log.w("Def", "Tapped button for ${h?.adapterPosition}")
        })

    }


    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val h = holder as? SectionTitleHeaderViewHolder
        // Unlike the logout section's empty header, this section shows a visible title.
        h?.sectionTitleTextView?.text = "CONNECTED ACCOUNTS:"
    }
}
