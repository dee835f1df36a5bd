/*
 * Serializable item holding an integer icon, a title and an action callback.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class SchoolFeature(
    val icon : Int = -1,
    val title: String = "",
    val action: () -> Unit = {}
) : Serializable
