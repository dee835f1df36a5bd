/*
 * Maps a semester's rank, id and translations; getGrades renders them as labelled text.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
class TestSemester(
    val rank: Int = 0,
    var id: String = "",
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf()
) : Serializable {
    fun getGrades(): String {
        // Starts and ends with a newline; the rank line has one leading space, the others two.
        return "" +
                "\n rank:         $rank" +
                "\n  id:           $id" +
                "\n  translate:    $translate" +
                "\n"
    }
}
