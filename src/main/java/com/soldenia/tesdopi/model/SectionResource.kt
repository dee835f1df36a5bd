/*
 * Firestore model of a section resource: every property has a default, so the class gets a
 * no-argument constructor for mapping, and unknown document fields are ignored.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.HashMap

@IgnoreExtraProperties
data class SectionResource(
    val categoryId: String = "",
    var id: String = "",
    @JvmField val isPremium: Boolean = false,
    @JvmField val isLock: Boolean = false,
    var levelId: String = "",
    val progress: Double = 0.0,
    val rank: Int = 0,
    var subjectId: String = "",
    var topicId: String = "",
    val totalResource: Int? = 0,
    val translate: HashMap<String, HashMap<String, String>> = HashMap(),
    val type: String = "",
    val unlockId: String = ""
)
