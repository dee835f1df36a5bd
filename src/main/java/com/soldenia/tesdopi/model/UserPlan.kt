/*
 * Firestore record of a user's purchased plan, holding its price, the amount paid and translations
 * keyed by string.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
class UserPlan(
    val color: String = "",
    val duration: Double = 0.0,
    val endDate: Timestamp = Timestamp.now(),
    var id: String = "",
    val paid: PaymentPrice = PaymentPrice(),
    val planId: String = "",
    val price: PaymentPrice = PaymentPrice(),
    val productId: String = "",
    val startDate: Timestamp = Timestamp.now(),
    val status: Int = 0,
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf(),
    val type: String = ""
) : Serializable
