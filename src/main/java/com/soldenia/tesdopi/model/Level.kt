/*
 * Firestore-mapped level: the no-arg constructor lets deserialization fill it, and unknown fields
 * are ignored.
 */
package com.soldenia.tesdopi.model

import com.soldenia.tesdopi.helper.LocaleHelper
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
class Level(
    val grade: Int,
    val rank: Int,
    val code: String,
    var id: String,
    val translate: HashMap<String, HashMap<String, String>>
): Serializable {
    constructor():this(0, 0, "", "", hashMapOf())

    fun getGrades() =
        "\n code:         $code\n  id:           $id\n  translate:    $translate\n"

    override fun toString(): String {
        // Looks up the current language's map, then its "title" entry. If either is missing, the
        // ?. chain gives null and toString() returns the text "null".
        return translate[LocaleHelper.getInstance().getLanguage()]?.get("title").toString()
    }
}
