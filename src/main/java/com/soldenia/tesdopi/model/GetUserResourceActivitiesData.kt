/*
 * Maps a user resource activity document from Firestore, ignoring unknown fields; the no-arg
 * constructor gives the mapper empty values and a server-timestamp sentinel for created, which is
 * excluded from mapping.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class GetUserResourceActivitiesData(
    var activityId: String,
    @get:Exclude var created: FieldValue,
    var id: String,
    var rank: Int,
    var type: String,
) : Serializable {
    constructor() : this(
        "",
        FieldValue.serverTimestamp(),
        "",
        0,
        "",
    )
}
