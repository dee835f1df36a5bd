/*
 * Maps a premium-advantage document, ignoring unknown fields; @JvmField exposes isFree as a public
 * field rather than an isFree() getter.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
class PremiumAdvantage(
    var isChild:Boolean,
    @JvmField val isFree:Boolean,
    val translate: HashMap<String,HashMap<String,String>>
): Serializable{
    constructor():this(false,false,HashMap())
}
