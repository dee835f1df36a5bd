package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * The card of a home card or feature: title and subtitle per language ("title", "subtitle"),
 * colour and icon. Defaults on every property give Firestore its no-arg constructor.
 */
@IgnoreExtraProperties
data class CardHashMap(
    var color: String = "",
    var en: HashMap<String, String> = hashMapOf(),
    var icon: String = "",
    var iconType: String = "",
    @JvmField var isPremium: Boolean = false,
    var km: HashMap<String, String> = hashMapOf(),
    @JvmField var isNeedPlaceholder: Boolean = false
)
