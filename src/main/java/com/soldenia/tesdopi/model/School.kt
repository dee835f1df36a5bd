/*
 * Serializable school record with a default on every field; its display text is picked from a
 * translation map keyed by language.
 */
package com.soldenia.tesdopi.model

import com.soldenia.tesdopi.helper.LocaleHelper
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
class School (
    val authorization: String = "",
    val color: String = "",
    val icon: String = "",
    val iconType: String = "",
    val id: String = "",
    var schoolIdUi : String = "",
    val serverURL: String = "",
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf()
) : Serializable {

    override fun toString(): String {
        // A missing language or "title" key gives the text "null", because toString runs on a
        // nullable value.
        return translate[
                LocaleHelper.getInstance().language]?.get("title").toString()
    }
}
