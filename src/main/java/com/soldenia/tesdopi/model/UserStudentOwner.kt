/*
 * Holds a student owner's record read from Firestore, with every field defaulting to an empty
 * string.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * Default values give the no-arg constructor Firestore requires.
 */
@IgnoreExtraProperties
class UserStudentOwner(
    val facebookId: String = "",
    val firstName: String = "",
    val id: String = "",
    val lastName: String = "",
    val phoneNumber: String = "",
    val userId: String = "",
    val studentUid: String = ""
) : Serializable
