/*
 * Maps a Firestore payment-plan document, with its price held as a nested PaymentPrice object.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
class PaymentPlan(
    val color:String,
    val duration:Double,
    val googleProductId:String,
    val id:String,
    val price:PaymentPrice,
    val status:Int,
    val translate:HashMap<String,HashMap<String,String>>,
    val type:String
):Serializable {
    /**
     * Mapper defaults: white color, zero duration and status, empty price.
     */
    constructor():this("#ffffff",0.0,"","", PaymentPrice(),0, HashMap(),"")
}
