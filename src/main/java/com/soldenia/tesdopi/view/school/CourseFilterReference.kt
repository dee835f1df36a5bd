/*
 * Exposes the fragment's courseFilter property as a bound mutable property reference.
 */
package com.soldenia.tesdopi.view.school

import com.soldenia.tesdopi.model.QueryFilter
import kotlin.reflect.KMutableProperty0

val SchoolFragment.courseFilterReference : KMutableProperty0<QueryFilter?>
    get() = this::courseFilter
