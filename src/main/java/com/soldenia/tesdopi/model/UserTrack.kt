/*
 * Holds integer dates per student and month id, read from Firestore.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * activeDates starts as an empty mutable list.
 */
@IgnoreExtraProperties
class UserTrack(
    val activeDates: ArrayList<Int> = arrayListOf(),
    var id: String = "",
    val monthUid: String = "",
    val studentUid: String = ""
) : Serializable
