/*
 * Completes a contact with data rows that the basic contact query does not return. It reads
 * website rows and then rows of several custom MIME types, one query per type, for the same
 * contact id. Each query starts in the completion block of the one before it, so they run one
 * after another and write onto the shared contact object. When the invite query finishes, the
 * caller's callback is posted to the UI thread.
 */
package com.lorvetor.tappandroid.Managers

import android.content.Context
import android.provider.ContactsContract
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.util.Date

/**
 * External information that needs to be queried after normal contact information has been queried to fill out the contact object.
 *
 * @property contact The contact you wish to fill in
 * @property context Context
 * @property id The id of the contact
 * @property completion Callback method for success
 */
internal class ContactFillIn(val contact: Contact, val context: Context, val id: String, val completion: (success: Boolean) -> Unit) {

    /**
     * Kick off the fill in of a contact. 
     *
     * @param asyncContext Background context used to report completion back on the UI thread
     */  
    fun execute(asyncContext: AnkoAsyncContext<Contact>) {
        // Filled by ContactWebsiteCollector during the query, then assigned in one step once the
        // website query completes.
        val websites = mutableListOf<ContactWebsite>()
        // The order is website, Tapp, Facebook, Twitter, Instagram, LinkedIn, Snapchat, invite.
        // Moving a query means moving its nesting level too.
        context.queryFor("vnd.android.cursor.item/website", id, ContactWebsiteCollector(websites), {
            contact.websites = websites
            context.queryFor(TAPP_MIME, id, { cursor ->
                contact.tappId = cursor.stringFrom(TAPP_SOCIAL_ID)
                // DATA4 is treated as epoch milliseconds, which is the unit the java.util.Date
                // constructor takes. A null or non-positive value, such as 0, leaves tappedTime
                // unchanged.
                val tappedEpoch = cursor.longFrom(ContactsContract.Data.DATA4)
                if ((tappedEpoch != null) && (tappedEpoch > 0)) {
                    contact.tappedTime = Date(tappedEpoch)
                }
        }, {
                context.queryFor(TAPP_FACEBOOK_MIME, id, { cursor ->
                    contact.facebookId = cursor.stringFrom(TAPP_SOCIAL_ID)
                    // The same id and name column pattern is reused for Twitter and Instagram.
                    contact.facebookName = cursor.stringFrom(TAPP_SOCIAL_NAME)
            }, {
                    context.queryFor(TAPP_TWITTER_MIME, id, { cursor ->
                        contact.twitterId = cursor.stringFrom(TAPP_SOCIAL_ID)
                        contact.twitterUsername = cursor.stringFrom(TAPP_SOCIAL_NAME)
                }, {
                        context.queryFor(TAPP_INSTAGRAM_MIME, id, { cursor ->
                            contact.instagramId = cursor.stringFrom(TAPP_SOCIAL_ID)
                            contact.instagramUsername = cursor.stringFrom(TAPP_SOCIAL_NAME)
                    }, {
                            context.queryFor(TAPP_LINKEDIN_MIME, id, { cursor ->
                                contact.linkedInId = cursor.stringFrom(TAPP_SOCIAL_ID)
                                contact.linkedInName = cursor.stringFrom(TAPP_SOCIAL_NAME)
                                // LinkedIn also reads a URL column for the public profile.
                                contact.linkedInPublicProfile = cursor.stringFrom(TAPP_SOCIAL_URL)
                        }, {
                                // Only a username is read for Snapchat; no id is stored.
                                context.queryFor(TAPP_SNAPCHAT_MIME, id, { cursor ->
                                    contact.snapchatUsername = cursor.stringFrom(TAPP_SOCIAL_NAME)
                            }, {
                                    context.queryFor(TAPP_INVITE_MIME, id, { cursor ->
                                        contact.invitationId = cursor.stringFrom(TAPP_SOCIAL_ID)
                                        // Uses the same DATA4 epoch rule as the tapped time above.
                                        val invitationEpoch = cursor.longFrom(ContactsContract.Data.DATA4)
                                        if ((invitationEpoch != null) && (invitationEpoch > 0)) {
                                            contact.invitationTime = Date(invitationEpoch)
                                }
                            }, {
                                        // The shown code always passes true here. Anko's uiThread
                                        // skips the block if the weakly held receiver is already
                                        // gone.
                                        asyncContext.uiThread { completion(true) }
                                    }
                                    )
                                })
                            })
                        })
                    })
                })
            })
        })
    }
}
