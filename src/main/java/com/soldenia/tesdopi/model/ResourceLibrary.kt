/*
 * Holds one library entry for a resource, with per-language text in translate keyed first by
 * language code and then by field name.
 */
package com.soldenia.tesdopi.model

import com.soldenia.tesdopi.helper.LocaleHelper
import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
class ResourceLibrary(
    var id: String = "",
    val levelId: String = "",
    val subjectId:String = "",
    val topicId: String = "",
    val rank: Int = 0,
    val resourceId: String = "",
    val translate: HashMap<String, HashMap<String, String>> = HashMap()
) : Serializable {

    override fun toString(): String {
        val locale = translate[LocaleHelper.getInstance().language]
        // If the current language has no entry, or that entry has no title, this returns the text
        // "null".
        return locale?.get("title").toString()
    }
}
