/*
 * Finds the Relationship shared by the signed-in Parse user and a contact's user, stores it on the
 * contact and reports it, with completion called once on every path.
 */
package com.lorvetor.tappandroid.Managers

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.lorvetor.tappandroid.DataObjects.Relationship
import com.lorvetor.tappandroid.DataObjects.User

internal class ContactGetRelationshipCallback(
    private val contact: Contact,
    private val completion: (Relationship?) -> Unit
) : GetCallback<User> {

    override fun done(user: User?, e: ParseException?) {
        // Only the user is checked, not the exception; a missing user clears any earlier
        // relationship.
        if (user == null) {
            contact.relationship = null
            completion(null)
        } else {
            val query = ParseQuery<Relationship>(Relationship::class.java)
            // getCurrentUser() is asserted non-null, so this throws when nobody is signed in.
            query.whereContainsAll(
                    "users",
                    setOf(User.getCurrentUser()!!, user)
            )
            query.limit = 1
            // The recentMatch pointer comes back fetched with the relationship.
            query.include("recentMatch")
            query.getFirstInBackground(object : GetCallback<Relationship> {
                override fun done(relationship: Relationship?, e: ParseException?) {
                    // No match and a query error both arrive here as null.
                    if (relationship == null) {
                        contact.relationship = null
                        completion(null)
                    } else {
                        contact.relationship = relationship
                        completion(relationship)
                    }
                }
            })
        }
    }
}
