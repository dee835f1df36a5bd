/*
 * Serializable pairing of a level list with levels keyed by string, both empty by default.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class LevelData(
    val levelList: List<Level>,
    val levelMap: Map<String, Level>
): Serializable {
    constructor():this(arrayListOf(), linkedMapOf())
}
