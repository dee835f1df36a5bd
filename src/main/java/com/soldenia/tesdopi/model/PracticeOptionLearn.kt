/*
 * Indexed answer option; @JvmField exposes isCorrect as a plain field, not a getter.
 */
package com.soldenia.tesdopi.model

import java.util.HashMap

data class PracticeOptionLearn(
    var index:Int,
    @JvmField val isCorrect:Boolean,
    var translate:HashMap<String,HashMap<String,String>>
) {
    constructor() : this(0,false, HashMap())
}
