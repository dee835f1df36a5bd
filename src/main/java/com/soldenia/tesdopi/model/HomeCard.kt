/*
 * Maps a card document from Firestore, ignoring unknown fields. Level and subject are nested
 * string maps, created and startDate may be null, and the no-arg constructor gives the mapper
 * empty defaults.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.HashMap

@IgnoreExtraProperties
class HomeCard constructor(
    val card: CardHashMap,
    val cardId: String,
    val completedLearn: Int,
    val created: Timestamp?,
    var id: String,
    val level: HashMap<String, HashMap<String, String>>,
    val levelCode: String,
    val levelId: String,
    val programCode: String,
    val programId: String,
    val rank: Int,
    val schoolId: String,
    val startDate: Timestamp?,
    val subject: HashMap<String, HashMap<String, String>>,
    val subjectId: String,
    val totalLearn: Int,
    val type: String,
) {
    /**
     * Positional defaults follow the primary constructor order: empty strings, zero counts, empty
     * maps and null timestamps.
     */
    constructor() : this(
        CardHashMap(),
        "",
        0,
        null,
        "",
        hashMapOf(),
        "",
        "",
        "",
        "",
        0,
        "",
        null,
        hashMapOf(),
        "",
        0,
        ""
    )

    /**
     * Builds a multi-line text dump of selected fields, each on its own line; completedLearn,
     * totalLearn, rank, the timestamps, the codes, programId and schoolId are left out.
     */
    fun getHomeFeature(): String {
        return "\n card:         $card" +
                "\n cardId:       $cardId" +
                "\n id:           $id" +
                "\n level:        $level" +
                "\n levelId:      $levelId" +
                "\n subject:      $subject" +
                "\n subjectId:    $subjectId" +
                "\n type:         $type" +
                "\n"
    }
}
