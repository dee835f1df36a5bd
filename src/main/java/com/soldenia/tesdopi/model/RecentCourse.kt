/*
 * Links a user id to a class id, with a creation timestamp, for Firestore mapping.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class RecentCourse(
    var created: Timestamp?,
    var classId: String,
    var id: String,
    var userId: String

) : Serializable {
    /**
     * Firestore mapping needs this no-arg constructor; created starts null.
     */
    constructor() : this(null, "", "", "")
}
