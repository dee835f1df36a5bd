/*
 * Serializable pair of a subject list and a subject map, whose LinkedHashMap default keeps
 * insertion order.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class SubjectData(
    val subjectList: List<Subject> = ArrayList(),
    val subjectMap: Map<String, Subject> = LinkedHashMap()
) : Serializable  {

}
