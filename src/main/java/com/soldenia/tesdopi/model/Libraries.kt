/*
 * Firestore-mapped holder of nested translation maps; the no-arg constructor starts them empty,
 * and unknown fields are ignored.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
class Libraries(
    val translate: HashMap<String, HashMap<String, String>>
):Serializable {
    constructor() : this(hashMapOf())
}
