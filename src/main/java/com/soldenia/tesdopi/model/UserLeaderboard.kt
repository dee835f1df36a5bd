/*
 * Firestore-mapped leaderboard row; unlike the other models it is not a data class, so equality
 * compares references.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
class UserLeaderboard(
    val avatar: String = "",
    val avatarType: String = "",
    val firstName: String = "",
    var id: String = "",
    @JvmField val isPremium: Boolean = false,
    val lastName: String = "",
    val totalCoin: Int = 0,
    val userId: String = "",
    var isUser: Boolean = false
) : Serializable
