/*
 * Nests per-level resource groups under one Subject, forming a subject, level, resource tree.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ResourceDataBySubject(
    var subject: Subject,
    var levelList: ArrayList<ResourceDataByLevel>
) : Serializable {
    constructor() : this(Subject(), ArrayList())
}
