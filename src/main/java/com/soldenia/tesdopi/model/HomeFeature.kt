/*
 * Maps a feature document from Firestore, ignoring unknown fields, with a no-arg constructor
 * supplying an empty card, zero rank and status for the mapper.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class HomeFeature constructor(
    val card: CardHashMap,
    val feature: String,
    val rank: Int,
    val status: Int,
    val type: String,
) {
    constructor() : this(
        CardHashMap(),
        "",
        0,
        0,
        ""
    )
}
