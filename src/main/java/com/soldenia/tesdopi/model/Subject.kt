/*
 * Firestore-mapped subject that is also Serializable and keeps its titles in translate, keyed by
 * language code and then by field name such as "title".
 */
package com.soldenia.tesdopi.model

import com.soldenia.tesdopi.helper.LocaleHelper
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
class Subject(
    val code: String = "",
    val color: String = "",
    val icon: String = "",
    val iconType: String = "",
    var id: String = "",
    val image: String = "",
    val imageType: String = "",
    val schoolId: String = "",
    val rank: Int = 0,
    val translate: HashMap<String, HashMap<String, String>> = HashMap()
) : Serializable {

    /**
     * Builds a multi-line text dump for inspection; schoolId and rank are left out.
     */
    fun getSubject(): String {
        return "\n code:         $code" +
                "\n color:        $color" +
                "\n icon:         $icon" +
                "\n iconType:     $iconType" +
                "\n id:           $id" +
                "\n image:        $image" +
                "\n imageType:    $imageType" +
                "\n translate:    $translate" + "\n"
    }


    /**
     * If "en" or its "title" is missing, the safe call yields null and toString returns the text
     * "null".
     */
    fun getEnglishName(): String {
        return translate["en"]?.get("title").toString()
    }

    /**
     * Uses the LocaleHelper language as the outer key, so this can also return "null" when that
     * language has no title.
     */
    override fun toString(): String {
        // Title in the current app language
        return translate[LocaleHelper.getInstance().language]?.get("title").toString()
    }
}
