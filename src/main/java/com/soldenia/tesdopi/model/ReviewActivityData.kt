/*
 * Maps a review activity from Firestore with translated text and a question map whose values are
 * typed Any, so readers must cast them.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class ReviewActivityData(
        var id: String = "",
        val rank: Int = 0,
        val status: Int = 0,
        val translate: HashMap<String, HashMap<String, String>> = HashMap(),
        val question: HashMap<String, Any> = HashMap()
) : Serializable
