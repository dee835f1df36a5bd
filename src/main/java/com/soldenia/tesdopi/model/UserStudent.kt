/*
 * Holds a student record read from Firestore, each field defaulting to an empty string.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * Document fields with no matching property are ignored.
 */
@IgnoreExtraProperties
class UserStudent(
    val activeClassId: String = "",
    val firstName: String = "",
    val id: String = "",
    val lastName: String = "",
    val schoolId: String = "",
    val schoolIdUi: String = "",
    val studentUid: String = "",
    val userId: String = ""
) : Serializable
