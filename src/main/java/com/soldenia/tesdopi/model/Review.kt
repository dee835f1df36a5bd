/*
 * Describes a review item with ids, display fields, rank, status and per-language text; it is open
 * so ReviewCourse can extend it.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

open class Review(
        val id: String = "",
        val code: String = "",
        val color: String = "",
        val icon: String = "",
        val iconType: String = "",
        val levelId: String = "",
        val schoolId: String = "",
        val subjectId: String = "",
        val topicId: String = "",
        val image: String = "",
        val imageType: String = "",
        val comingSoon: Int = 0,
        val rank: Int = 0,
        val status: Int = 0,
        val translate: HashMap<String, HashMap<String, String>> = HashMap()
) : Serializable {
    /**
     * Returns only a newline and reads no field of the review.
     */
    fun getReview(): String {
        return "\n"
    }
}
