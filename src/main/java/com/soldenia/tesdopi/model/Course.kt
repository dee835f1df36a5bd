/*
 * Course record read from Firestore, with a default on every field, a multi-line text dump and an
 * icon check.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

/**
 * Firestore ignores stored fields that have no matching property, and the all-default constructor
 * gives its mapper a no-argument form.
 */
@IgnoreExtraProperties
open class Course(
    val color: String = "",
    val comingSoon: Int = 0,
    val icon: String = "",
    val iconType: String = "",
    val id: String = "",
    @JvmField val isPremium: Boolean = false,
    val levelCode: String = "",
    val levelId: String = "",
    val programCode: String = "",
    val programId: String = "",
    val rank: Int = 0,
    val schoolId: String = "",
    val subjectId: String = "",
    val totalLearn: Int = 0,
    val totalMastery: Int = 0,
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf()
) : Serializable {

    /**
     * Prints only eight of the fields, one per line, so it leaves out codes, rank and totals.
     */
    fun getGrade() = "\n color:        $color\n icon:         $icon\n iconType:     $iconType" +
        "\n id:           $id\n isPremium:    $isPremium\n levelId:      $levelId" +
        "\n subjectId:    $subjectId\n translate:    $translate\n"

    /**
     * Returns true for any icon other than the literal text "null", so the empty default also
     * gives true.
     */
    fun isNeedPlaceholder(): Boolean {
        return icon != "null"

    }
}
