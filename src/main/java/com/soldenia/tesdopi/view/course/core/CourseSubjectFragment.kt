/*
 * Supplies course-specific values for the members that BaseSubjectFragment declares as
 * overridable, including the item layout, toolbar colours, icon and title, and which SubjectDetail
 * field counts children. setFilter builds the query for the subject list. onSubjectClick navigates
 * from a tapped subject to the course screen.
 */
package com.soldenia.tesdopi.view.course.core

import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseSubjectFragment
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SubjectDetail
import kotlin.reflect.KProperty1

class CourseSubjectFragment: BaseSubjectFragment() {

    override val subjectLayout: Int = R.layout.item_subject_course

    override val toolbarColor: String = "#FB9EF1"

    override val toolbarOvalColor: String = "#FDB8F6"

    override val toolbarIcon: Int = R.drawable.ic_reading_glass

    override val toolbarTitle: String = "\u1798\u17c1\u179a\u17c0\u1793\u179f\u17b7\u1780\u17d2\u179f\u17b6"

    override val useImageAsIcon: Boolean = true

    override val childCountFieldName: KProperty1<SubjectDetail, Int> = SubjectDetail::totalCourse

    override val childCountSuffix: String = "\u1798\u17c1\u179a\u17c0\u1793"

    /**
     * This is a getter rather than a stored value, so each access creates a new
     * LinearLayoutManager from the current context.
     */
    override val layoutManager: LinearLayoutManager get() {
        return LinearLayoutManager(context)
    }

    /**
     * Restricts results to one fixed schoolId, passes role to checkUserRole and sorts by rank;
     * onSubjectClick sends the same schoolId onward.
     */
    override fun setFilter(role: Int): QueryFilter {
        val filters = QueryFilter()
        filters.whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
        filters.checkUserRole(role)
        filters.orderBy("rank")
        return filters
    }

    override fun onSubjectClick(
        title: String,
        subjectId: String,
        userLevelId: String,
        userRole: Int,
    ) {
        // The ten values line up in order with CourseFragmentArgs' fields: levelMap is null, and
        // classroomId, userStudentId and studentUid are empty strings, which fromBundle accepts
        // because it rejects only a missing key or a null String.
        val actionDirections: NavDirections =
            CourseSubjectFragmentDirections.actionCourseSubjectFragmentToCourseFragment(
                title, subjectId, userLevelId, "9NtXvfW6UsHeIu7ves3I", "99HiRsM8TBL39khxNzVs",
                null,"",userRole,"",""
            )
        findNavController().navigate(actionDirections, null as NavOptions?)
    }

}
