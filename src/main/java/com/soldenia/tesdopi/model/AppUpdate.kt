package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * The appUpdates/android document. An installed version code below minCode must update; below
 * latestCode it may.
 */
@IgnoreExtraProperties
data class AppUpdate(
    var minCode: Int = 0,
    var latestCode: Int = 0
)
