/*
 * Pairs one ResourceItem with its ResourceLibrary entries, empty by default.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ResourceWithLibraries(
    var resource: ResourceItem = ResourceItem(),
        var libraryList: List<ResourceLibrary> = emptyList()
) : Serializable
