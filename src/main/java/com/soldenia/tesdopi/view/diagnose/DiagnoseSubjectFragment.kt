/*
 * Lists diagnostic subjects in a two-column grid by filling in the settings that
 * BaseSubjectFragment asks for: item layout, toolbar look, the per-subject count read from
 * totalDiagnostic, the query filter and the click handling. Tapping a subject navigates to the
 * diagnostic course screen with a fixed school id and program id.
 */
package com.soldenia.tesdopi.view.diagnose

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseSubjectFragment
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SubjectDetail
import kotlin.reflect.KProperty1

class DiagnoseSubjectFragment : BaseSubjectFragment(){
    override val subjectLayout: Int = R.layout.item_subject_diagnostic
    override val toolbarColor: String = "#3DDBFF"
    override val toolbarOvalColor: String = "#8DE9FF"
    override val toolbarIcon: Int = R.drawable.ic_todo_list
    override val toolbarTitle: String = "\u178f\u17c1\u179f\u17d2\u178f\u179f\u1798\u178f\u17d2\u1790\u1797\u17b6\u1796\u1798\u17c1\u179a\u17c0\u1793"
    override val useImageAsIcon: Boolean = false
    override val childCountFieldName: KProperty1<SubjectDetail, Int> = SubjectDetail::totalDiagnostic
    override val childCountSuffix: String = "\u178f\u17c1\u179f\u17d2\u178f\u179f\u1798\u178f\u17d2\u1790\u1797\u17b6\u1796"

    /**
     * This is a getter, so each access builds a new GridLayoutManager. It satisfies the
     * LinearLayoutManager type because GridLayoutManager extends that class.
     */
    override val layoutManager: LinearLayoutManager get() {
        return GridLayoutManager(context, 2)
    }

    override fun setFilter(role: Int): QueryFilter {
        return QueryFilter().apply {
            // The same school id literal is repeated in onSubjectClick. Both must be changed
            // together so that the listed subjects and the course screen refer to the same school.
            whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            checkUserRole(role)
            orderBy("rank")
        }
    }

    override fun onSubjectClick(
        title: String,
        subjectId: String,
        userLevelId: String,
        userRole: Int
    ) {
        val action = DiagnoseSubjectFragmentDirections.actionDiagnosticSubjectFragmentToDiagnosticCourseFragment(
            title,
            subjectId,
            userLevelId,
            schoolId = "9NtXvfW6UsHeIu7ves3I",
            programId = "99HiRsM8TBL39khxNzVs",
            userRole = userRole
        )
        findNavController().navigate(action)
    }
}
