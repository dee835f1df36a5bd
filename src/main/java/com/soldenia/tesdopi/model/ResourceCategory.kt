/*
 * Describes a resource category mapped from Firestore, ignoring document fields the class lacks.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class ResourceCategory(
    val color: String,
    val icon: String,
    val iconType: String,
    var id: String,
    val translate: HashMap<String, HashMap<String, String>>
) : Serializable {
    /**
     * No-arg constructor Firestore needs; every field starts empty.
     */
    constructor() : this(
        "", "", "", "",
        HashMap()
    )
}
