/*
 * Maps a Firestore resource document, linked to others by category, level, subject and topic ids.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * JvmField keeps isPremium a public field so Firestore maps it by that name, not via the getter.
 */
@IgnoreExtraProperties
data class ResourceItem(

    val categoryId: String,
    val color: String,
    val comingSoon: Int,
    val icon: String,
    val iconType: String,
    var id: String,
    val image: String,
    val imageType: String,
    @field:JvmField
    val isPremium: Boolean,
    val isPublish: Int,
    val levelId: String,
    var resLibraries: List<ResourceLibrary>,
    val subjectId: String,
    val topicId: String,
    val translate: HashMap<String, HashMap<String, String>>
) : Serializable {
    /**
     * Firestore needs this no-arg constructor.
     */
    constructor() : this(
        "", "", 0, "", "", "",
        "", "", false, 0, "", ArrayList(),
        "", "", HashMap()
    )
}
