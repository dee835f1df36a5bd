/*
 * Maps one user activity document from Firestore, ignoring unknown fields, and is Serializable so
 * it can be passed whole. The @JvmField booleans keep their is-prefixed names as document keys,
 * and created is excluded from mapping through its getter.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
data class GetUserActivitiesData(
    var activityId: String,
    @get:Exclude var created: FieldValue,
    var id: String,
    val inputOption: String,
    @JvmField var isQuestionDone: Boolean,
    @JvmField var isSelectOption: Boolean,
    val matchOptionIndex: Int,
    var rank: Int,
    var type: String,
    //multiple choice
    @JvmField var isCorrectOption: Boolean,
    var selectOptionIndex: Int,
    var selectOption: HashMap<String, HashMap<String, HashMap<String, String>>>,
) : Serializable {
    /**
     * Empty constructor for the Firestore mapper; both index fields start at -1, outside any list
     * position, and created holds a server-timestamp sentinel.
     */
    constructor() : this(
        "",
        FieldValue.serverTimestamp(),
        "",
        "",
        isQuestionDone = false,
        rank = 0,
        type = "",
        //multiple choice
        isCorrectOption = false,
        selectOptionIndex = -1,
        selectOption = hashMapOf(),
        isSelectOption = false,
        matchOptionIndex = -1,
    )
}
