/*
 * Amount and currency pair; the empty constructor gives zero and blank.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class PaymentPrice(
    val amount:Float,
    val currency:String
):Serializable{
    constructor():this(0.0f,"")
}
