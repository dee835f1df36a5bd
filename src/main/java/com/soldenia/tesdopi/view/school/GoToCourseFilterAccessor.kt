/*
 * Gives read and write access to SchoolFragment.courseFilter as a bound mutable property reference
 * by casting the receiver and forwarding get and set.
 */
package com.soldenia.tesdopi.view.school

import com.soldenia.tesdopi.model.QueryFilter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GoToCourseFilterAccessor(receiver: SchoolFragment) :
    MutablePropertyReference0Impl(
        receiver,
        SchoolFragment::class.java,
        "courseFilter",
        "getCourseFilter()Lcom/soldenia/tesdopi/model/QueryFilter;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as SchoolFragment).courseFilter
    }

    /**
     * The cast throws on null or any non-QueryFilter value.
     */
    override fun set(value: Any?) {
        (receiver as SchoolFragment).courseFilter = value as QueryFilter
    }
}
