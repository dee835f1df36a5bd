package com.soldenia.tesdopi.view.review

import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.GetUserActivitiesData
import com.soldenia.tesdopi.model.SectionReview

/**
 * For each review, loads its cards and then the user's activities, and puts both into the pager:
 * a new ReviewCardAdapter and tabs the first time, an updated one after that.
 */
class ReviewCardInitObserver(
    private val activity: ReviewCardActivity,
    private val userCourseId: String,
    private val userSectionId: String
) : Observer<SectionReview> {
    override fun onChanged(value: SectionReview) {
        val learnData = activity.viewModel.getLearnData(value.id)
        // Observers from an earlier emission are dropped so that each list is handled once.
        learnData.removeObservers(activity)
        learnData.observe(activity) { cards ->
            val userActivities = activity.viewModel.getUserActivity(userCourseId, userSectionId)
            userActivities.removeObservers(activity)
            userActivities.observe(activity) { activities: Map<String, GetUserActivitiesData>? ->
                val viewPager2 = activity.findViewById<ViewPager2>(R.id.viewPager2)
                val adapter = viewPager2.adapter as ReviewCardAdapter?
                if (adapter != null) {
                    adapter.updateList(cards, activities ?: mapOf())
                    adapter.notifyDataSetChanged()
                } else {
                    viewPager2.adapter = ReviewCardAdapter(activity, cards, activities ?: mapOf(), activity)
                    activity.setUpTab()
                }
            }
        }
    }
}
