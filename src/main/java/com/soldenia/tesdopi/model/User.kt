/*
 * Maps a user profile document from Firestore. Every property has a default, so the mapper can
 * build an empty object and then set fields by name.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

import java.io.Serializable
import java.util.Date

@IgnoreExtraProperties
class User : Serializable {
    var id: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var activeStudentId: String = ""
    var phoneNumber: String = ""
    var grade: Int = -1
    var birthDate: Int = 0
    var schoolName: String = ""
    var avatar: String = ""
    var levelId: String = ""
    var avatarType: String = ""
    var facebookId: String = ""
    var status: Int = 1

    /**
     * Left null so that Firestore fills in the server's time when the object is written.
     */
    @ServerTimestamp
    var created: Date? = null
    var role: Int = 0
    override fun toString(): String {
        return "user's " + "premium: "
    }
    /**
     * A plain field makes Firestore store this as isPremium rather than premium. isTrial works the
     * same way.
     */
    @JvmField
    var isPremium: Boolean = false
    var totalCoin: Int = 0
    @JvmField
    var isTrial: Boolean = false
}
