/*
 * Firestore-mapped section record with display data, flags and counts; unknown stored fields are
 * ignored and every field has a default, so it can be built without arguments.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.HashMap

@IgnoreExtraProperties
data class SectionDiagnose(
    val courseId: String = "",
    var courseLevel: String = "",
    var courseTitle: String = "",
    var id: String = "",
    @JvmField val isLock: Boolean = false,
    @JvmField val isParent: Boolean = false,
    @JvmField val isPremium: Boolean = false,
    var levelId: String = "",
    val rank: Int = 0,
    var subjectId: String = "",
    var topicId: String = "",
    var totalDiagnose: Int? = 0,
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf(),
    val type: String = "",
    var isRealDiagnose: Boolean = true
){}
