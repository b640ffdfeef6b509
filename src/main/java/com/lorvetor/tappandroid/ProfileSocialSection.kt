/*
 * Shows a contact's social accounts as one section of a sectioned RecyclerView inside
 * ContactDetailActivity, under a "CONNECTED:" header. Each row takes its account from the
 * contact's social account list by position, picks a title and icon by the account's key, and
 * labels its button from per-service friend flags held on the activity. Tapping the button runs a
 * social login if the user is not connected to that service. Otherwise it opens or follows the
 * account, logs an event, and may set the activity's flag and redraw the row so the new label
 * shows.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.kaopiz.kprogresshud.KProgressHUD
import com.lorvetor.tappandroid.Adapters.ProfileSocialCellViewHolder
import com.lorvetor.tappandroid.Adapters.SectionTitleHeaderViewHolder
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Helpers.atified
import com.lorvetor.tappandroid.Managers.SocialAccountType
import com.lorvetor.tappandroid.Managers.SocialManager
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import org.jetbrains.anko.browse

class ProfileSocialSection(context: Context): StatelessSection(SectionParameters.builder()
.itemResourceId(R.layout.layout_profile_social_cell)
.headerResourceId(R.layout.layout_section_title_header).build()) {
    /**
     * Building this section from any Context other than a ContactDetailActivity throws at
     * construction. The activity supplies the contact, the friend flags and the RecyclerView that
     * rows refresh.
     */
    val context: ContactDetailActivity = context as ContactDetailActivity

    /**
     * The row count follows the contact's social account list, so with no contact or no list the
     * section has zero items.
     */
    override fun getContentItemsTotal(): Int {
        return context.contact?.getSocialAccounts()?.size ?: 0
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as? ProfileSocialCellViewHolder
        // The account is looked up again on every bind. If the contact or its list is null,
        // binding stops here and nothing in the holder is set.
        val def = context.contact?.getSocialAccounts()?.get(position) ?: return
        itemHolder?.titleTextView?.text = TappKeys.profileDataTitles[def.key]

        // A key missing from the icon map clears the image, so a recycled row does not keep
        // another service's icon.
        val dataImage = TappKeys.serviceIcons[def.key]
        if (dataImage != null) {
            itemHolder?.imageView?.setImageBitmap(dataImage)
        } else {
            itemHolder?.imageView?.setImageDrawable(null)
        }
        // With neither a user id nor a user name there is nothing to show, so the subtitle is
        // cleared and the button keeps the default "View Account" label.
        if (def.userId.isNullOrBlank() && def.userName.isNullOrBlank()) {
            itemHolder?.subTitleTextView?.text = ""
            itemHolder?.button?.text = "View Account"
        } else {
            // The default subtitle is the name passed through atified; the Facebook and LinkedIn
            // branches below overwrite it with the raw name.
            itemHolder?.subTitleTextView?.text = def.userName?.atified
            itemHolder?.button?.text = "View Account"

            // The service is chosen by comparing the key with string resources, and a key matching
            // none keeps "View Account". For example, a Twitter row with twitterFriends false
            // reads "Follow".
            if (def.key == context.getString(R.string.profileDataKeyFacebook)) {
                itemHolder?.subTitleTextView?.text = def.userName
                if (context.facebookFriends) {
                    itemHolder?.button?.text = "Friends"
                } else {
                    itemHolder?.button?.text = "Connect"
                }
            } else if (def.key == context.getString(R.string.profileDataKeyTwitter)) {
                if (context.twitterFriends) {
                    itemHolder?.button?.text = "Following"
                } else {
                    itemHolder?.button?.text = "Follow"
                }
            } else if (def.key == context.getString(R.string.profileDataKeyLinkedIn)) {
                itemHolder?.subTitleTextView?.text = def.userName
                if (context.linkedInFriends) {
                    itemHolder?.button?.text = "View Account"
                } else {
                    itemHolder?.button?.text = "Connect"
                }
            } else if (def.key == context.getString(R.string.profileDataKeyInstagram)) {
                if (context.instagramFriends) {
                    itemHolder?.button?.text = "Following"
                } else {
                    itemHolder?.button?.text = "Connect"
                }
            } else if (def.key == context.getString(R.string.profileDataKeySnapchat)) {
                if (context.snapchatFriends) {
                    itemHolder?.button?.text = "View Account"
                } else {
                    itemHolder?.button?.text = "Add Friend"
                }
            }

            // No additional handling for these services
            if (def.key == context.getString(R.string.profileDataKeyFacebook) || def.key == context.getString(R.string.profileDataKeyLinkedIn)) {
            }
        }

        // The style is keyed off the label text set above. "Following", "View Account" and
        // "Friends" get the filled blue background, and any other label ("Connect", "Follow", "Add
        // Friend") gets the bordered style, so renaming a label also changes its style.
        if (itemHolder?.button?.text == "Following" || itemHolder?.button?.text == "View Account"  || itemHolder?.button?.text == "Friends") {
            itemHolder?.button?.background = ContextCompat.getDrawable(context, R.drawable.button_blue)
            itemHolder?.button?.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))

        } else {
            itemHolder?.button?.background = ContextCompat.getDrawable(context, R.drawable.button_blue_bordered)
            itemHolder?.button?.setTextColor(ContextCompat.getColor(context, R.color.color_button_blue_text))
        }

        // The listener captures this bind's def and holder, so a click acts on the account that
        // was bound when the listener was set.
        itemHolder?.button?.setOnClickListener {
            // When not connected, login starts for the service's name. On completion the whole
            // adapter is refreshed whatever the result, so every row rebinds with the new
            // connection state.
            if (!SocialManager.isUserConnectedTo(def.type)) {
                SocialManager.doSocialLogin(SocialManager.stringFor(def.type), context) { result: String?, success: Boolean ->
                    context.findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                }
            } else {
                // Facebook, Instagram and followed Twitter accounts open a web profile built from
                // the user id or name, with an empty string used when that value is null. Types
                // not listed here do nothing but write the log line.
                when (def.type) {
                    SocialAccountType.FACEBOOK -> {
                        context.browse("https://www.facebook.com/app_scoped_user_id/" + (def.userId ?: ""))
                        Answers.getInstance().logCustom(CustomEvent("Tapped_Add_Friend").putCustomAttribute("service", "facebook"))
                    }

                    SocialAccountType.INSTAGRAM -> {
                        context.browse("https://www.instagram.com/" + (def.userName ?: ""))
                        Answers.getInstance().logCustom(CustomEvent("Tapped_Add_Friend").putCustomAttribute("service", "instagram"))
                    }

                    SocialAccountType.TWITTER -> {
                        // If the user does not follow the account yet and it has a user id, a
                        // spinner shows while following. The callback sets twitterFriends and
                        // redraws only this row, which then reads "Following". Without a user id
                        // only the event is logged.
                        if (context.twitterFriends) {
                            context.browse("https://www.twitter.com/" + (def.userName ?: ""))
                        } else {
                            if (def.userId != null) {
                                val hud = KProgressHUD.create(context, KProgressHUD.Style.SPIN_INDETERMINATE).show()
                                SocialManager.followTwitterUser(def.userId ?: "") {
                                    hud.dismiss()
                                    context.twitterFriends = true
                                    context.findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyItemChanged(itemHolder!!.adapterPosition)
                                }
                            }
                        }
                        Answers.getInstance().logCustom(CustomEvent("Tapped_Add_Friend").putCustomAttribute("service", "twitter"))
                    }

                    SocialAccountType.SNAPCHAT -> {
                        // Snapchat and LinkedIn set their flag as soon as the profile is opened,
                        // so the redrawn row at once reads "View Account".
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.snapchat.com/add/" + (def.userName ?: "")));
                        context.startActivity(intent)
                        Answers.getInstance().logCustom(CustomEvent("Tapped_Add_Friend").putCustomAttribute("service", "snapchat"))
                        context.snapchatFriends = true
                        context.findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyItemChanged(itemHolder!!.adapterPosition)
                    }

                    SocialAccountType.LINKEDIN -> {
                        // LinkedIn opens the account's stored link rather than building a URL.
                        context.browse(def.link ?: "")
                        Answers.getInstance().logCustom(CustomEvent("Tapped_Add_Friend").putCustomAttribute("service", "linkedin"))
                        context.linkedInFriends = true
                        context.findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyItemChanged(itemHolder!!.adapterPosition)
                    }
                }
            }
            Log.w("Def", "Tapped button for ${itemHolder?.adapterPosition!!}")
        }
    }

    /**
     * The item and header holders wrap the layouts given to SectionParameters in the constructor.
     */
    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfileSocialCellViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return SectionTitleHeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        (holder as? SectionTitleHeaderViewHolder)?.sectionTitleTextView?.text = "CONNECTED:"
    }
}
