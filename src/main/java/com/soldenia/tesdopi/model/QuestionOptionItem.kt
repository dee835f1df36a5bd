/*
 * Answer option with a status; @JvmField exposes isCorrect as a field rather than a getter.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable
import java.util.HashMap

data class QuestionOptionItem(
    @JvmField var isCorrect:Boolean,
    var status:Int,
    var translate:HashMap<String,HashMap<String,String>>
):Serializable{
    constructor():this(false,0, HashMap())
}
