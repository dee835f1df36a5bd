/*
 * Holds one lesson section mapped from Firestore, with defaults that give the mapper a no-argument
 * constructor.
 */
package com.soldenia.tesdopi.model

import com.soldenia.tesdopi.helper.LocaleHelper
import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.HashMap

@IgnoreExtraProperties
data class SectionLesson(
    var id: String = "",
    @JvmField val isPremium: Boolean = false,
    @JvmField val isLock: Boolean = false,
    var levelId: String = "",
    var rank: Int = 0,
    var sectionNumber: Int = 0,
    val status: Int = -1,
    var subjectId: String = "",
    var topicId: String = "",
    val totalLearn: Int? = 0,
    val totalCompetency: Int? = 0,
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf(),
    val type: String = "",
    val unlockId: String = "",
    var userId: String = "",
) {
    /**
     * Looks up translate under LocaleHelper's current language and returns its "title" entry; a
     * missing language or title yields the text "null", not an empty string.
     */
    override fun toString(): String {
        val objectTranslate = translate[LocaleHelper.getInstance().language]
        return objectTranslate?.let {
            it["title"]
        }.toString()
    }
}
