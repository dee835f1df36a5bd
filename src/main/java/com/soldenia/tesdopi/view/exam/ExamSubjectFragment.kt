/*
 * Configures the shared subject-list screen for exam subjects. It supplies the item layout, the
 * toolbar look, a child count read from totalExam, the query filter and the navigation target. The
 * base class does the loading and rendering.
 */
package com.soldenia.tesdopi.view.exam

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseSubjectFragment
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SubjectDetail

import kotlin.reflect.KProperty1

class ExamSubjectFragment: BaseSubjectFragment() {
    override val useImageAsIcon: Boolean = false
    override val subjectLayout: Int = R.layout.item_subject_exam
    override val toolbarColor = "#6BBAFF"
    override val toolbarOvalColor = "#9ED1FD"
    override val toolbarIcon: Int = R.drawable.ic_exam_paper
    override val toolbarTitle: String = "តេស្តត្រៀមប្រឡង"
    override val childCountFieldName: KProperty1<SubjectDetail, Int>? = SubjectDetail::totalExam
    override val childCountSuffix = "តេស្តត្រៀមប្រឡង"

    /**
     * Returns a new two-column grid on every read, and GridLayoutManager satisfies the declared
     * type because it extends LinearLayoutManager.
     */
    override val layoutManager: LinearLayoutManager get() {
        return GridLayoutManager(context, 2)
    }
    /**
     * Limits subjects to one school id, applies checkUserRole for the given role and sorts the
     * results by rank.
     */
    override fun setFilter(role: Int): QueryFilter {
        val filter = QueryFilter()
        filter.whereEqualTo("schoolId","9NtXvfW6UsHeIu7ves3I")
        filter.checkUserRole(role)
        filter.orderBy("rank")
        return filter
    }

    override fun onSubjectClick(title: String, subjectId: String, userLevelId: String, userRole:Int) {
        // Passes the title, ids and role through the directions class so they arrive as arguments
        // of the course screen.
        val action = ExamSubjectFragmentDirections.actionExamFragmentToExamCourseFragment(title, subjectId, userLevelId, userRole)
        findNavController().navigate(action)
    }
}
