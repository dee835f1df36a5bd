/*
 * Groups ResourceWithLibraries entries under one Level; the empty constructor gives defaults.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ResourceDataByLevel(
    var level: Level,
    val resourceList: ArrayList<ResourceWithLibraries>
) : Serializable {
    constructor() : this(Level(), ArrayList())
}
