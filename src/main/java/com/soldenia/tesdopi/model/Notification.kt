/*
 * Models a Firestore notification document, ignoring unknown fields when mapping.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
class Notification(
    @ServerTimestamp
    val created:Timestamp?,
    val icon:String,
    val iconType:String,
    var id:String,
    var path:String,
    val topic:String,
    val translate:HashMap<String,HashMap<String,String>>
):Serializable{
    /**
     * Firestore needs this no-arg constructor; a null created lets the server timestamp fill it on
     * write.
     */
    constructor():this(null,"","","","","", HashMap())
}
