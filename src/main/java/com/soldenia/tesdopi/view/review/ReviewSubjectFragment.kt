/*
 * Sets up a review-lesson subject screen on BaseSubjectFragment. It supplies the item layout,
 * toolbar colours, icon and title, and which SubjectDetail count labels each subject. It also
 * builds the query filter, lays items out in a grid and chooses where tapping a subject navigates.
 */
package com.soldenia.tesdopi.view.review

import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseSubjectFragment
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SubjectDetail
import kotlin.reflect.KProperty1

class ReviewSubjectFragment : BaseSubjectFragment() {

    override val subjectLayout: Int = R.layout.item_subject_review
    override val toolbarColor: String = "#87DD73"
    override val toolbarOvalColor: String = "#ADEE92"
    override val toolbarIcon: Int = R.drawable.ic_highlighting_lesson
    override val toolbarTitle: String = "មេរៀនរំលឹកតាមមុខវិជ្ជា"
    override val childCountFieldName: KProperty1<SubjectDetail, Int> = SubjectDetail::totalReview
    override val childCountSuffix: String = "មេរៀនរំលឹក"

    /**
     * Adds conditions in this order: a match on a fixed schoolId, then whatever checkUserRole adds
     * for the given role, then ordering by rank.
     */
    override fun setFilter(role: Int) =
        QueryFilter().apply {
            whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            checkUserRole(role)
            orderBy("rank")
        }

    /**
     * Builds a new two-column GridLayoutManager on every read. It fits the LinearLayoutManager
     * type because GridLayoutManager extends it.
     */
    override val layoutManager: LinearLayoutManager
        get() = GridLayoutManager(context, 2)

    override fun onSubjectClick(title: String, subjectId: String, userLevelId: String, userRole: Int) {
        val action = ReviewSubjectFragmentDirections
            .actionReviewFragmentToReviewCourseFragment(
                title, subjectId, userLevelId, userRole
            )
        // Casting null to NavOptions? picks the navigate overload that takes NavDirections plus
        // optional navigation options.
        findNavController().navigate(action, null as NavOptions?)
    }

    override val useImageAsIcon: Boolean = false
}
