/*
 * Wraps a string-keyed map of media URLs for a video card.
 */
package com.soldenia.tesdopi.model

data class CardItemVideo(
    var mediaUrl: HashMap<String, String> = hashMapOf()
)
