/*
 * Runs a review session on the shared study screen, supplying ReviewViewModel and turning off
 * section finishing, problem reporting and competency flags. The review context arrives as a
 * serializable intent extra and is read lazily. Each page hook combines it with the current card
 * from the ViewPager2 adapter into a Firestore-style map and hands that to the view model. The
 * first page opened while the adapter holds no user activities and the review is not yet marked
 * old writes the review document along with the activity. createNewUserReview then sets that mark,
 * so every later page writes only an activity.
 */
package com.soldenia.tesdopi.view.review

import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.IntentUserReview
import com.soldenia.tesdopi.view.course.study.StudyActivity
import com.soldenia.tesdopi.view.course.study.StudyAdapter
import com.soldenia.tesdopi.view.course.study.StudyViewModel
import com.google.firebase.firestore.FieldValue

class ReviewActivity : StudyActivity() {
    override val viewModelClass: Class<out StudyViewModel> = ReviewViewModel::class.java
    override val TAG: String = "LearnActivity"
    override val isEnableFinishSection: Boolean = false
    override val isEnableReportProblem: Boolean = false
    override val isSectionDone: Boolean = false

    override val isCompetencyDone: Boolean = false

    override val hasCompetency: Boolean = false

    /**
     * The cast is non-null, so a missing extra throws on first access rather than yielding null.
     */
    private val userReviewData by lazy {
        intent.extras?.getSerializable("INTENT_TAG_USER_REVIEW_DATA") as IntentUserReview
    }

    /**
     * Resumes at the card matching the stored last id: for card ids [a, b, c] and last id b,
     * lastPagePosition becomes 1. An empty id or no match leaves lastPagePosition unchanged.
     */
    override fun checkLastActivityId(data: List<CardItemList>) {
        if (userReviewData.lastReviewActivityId.isNotEmpty()) {
            for ((pos, it) in data.withIndex()) {
                if (it.id == userReviewData.lastReviewActivityId) {
                    lastPagePosition = pos
                    break
                }
            }
        }
    }

    /**
     * The report is tagged with the id of the card at this adapter position.
     */
    override fun createReportProblem(position: Int, feedback: String): HashMap<String, Any> {
        val adapter = findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter
        val currentData = adapter.getCourseData(position)
        return createNewReportProblem(currentData.id, feedback)
    }

    /**
     * Left empty, so finishing a study has no effect in a review.
     */
    override fun onFinishStudy(type: Int) {
    }

    override fun initExtra() {
    }

    /**
     * Runs per page. It chooses between writing the review plus the activity, or only the
     * activity.
     */
    override fun initActivity(position: Int) {
        val adapter = findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter
        if (adapter.checkUserActivitiesSize() == 0 && !userReviewData.isOldUserReview) {
            initUserActivityAndReview(position)
        } else {
            initUserActivity(position)
        }
    }

    /**
     * Binds the view model to this review's id before any data is written.
     */
    override fun setViewModelInfo() {
        (viewModel as ReviewViewModel).setReviewInfo(userReviewData.reviewId)
    }

    private fun initUserActivity(position: Int) {
        val adapter = findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter
        val currentData = adapter.getCourseData(position)
        val data = createNewUserActivity(currentData.id, currentData.rank)
        (viewModel as ReviewViewModel).addUserActivityReview(data)
    }

    private fun initUserActivityAndReview(position: Int) {
        val adapter = findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter
        val currentData = adapter.getCourseData(position)
        val reviewData = createNewUserReview()
        val data = createNewUserActivity(currentData.id, currentData.rank)
        (viewModel as ReviewViewModel).addUserActivityReviewAndReview(reviewData, data)
    }

    /**
     * The "created" value is a server timestamp placeholder, so Firestore fills in the time when
     * it writes the map. An empty schoolId is replaced by a fixed id.
     */
    private fun createNewUserActivity(activityId: String, rank: Int): HashMap<String, Any> {
        return hashMapOf(
            "activityId" to activityId,
            "created" to FieldValue.serverTimestamp(),
            "levelId" to userReviewData.levelId,
            "rank" to rank,
            "reviewId" to userReviewData.reviewId,
            "subjectId" to userReviewData.subjectId,
            // Fall back to the default school when none is set
            if (userReviewData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userReviewData.schoolId
        )
    }

    /**
     * Sets the flag before building the map, so later initActivity calls take the activity-only
     * branch even if the adapter count is still zero. completedReview starts at 1.
     */
    private fun createNewUserReview(): HashMap<String, Any> {
        userReviewData.isOldUserReview = true
        return hashMapOf(
            "completedReview" to 1,
            "created" to FieldValue.serverTimestamp(),
            "id" to userReviewData.reviewId,
            "lastUpdate" to FieldValue.serverTimestamp(),
            "levelId" to userReviewData.levelId,
            "reviewId" to userReviewData.reviewId,
            "subjectId" to userReviewData.subjectId,
            "topicId" to userReviewData.topicId,
            if (userReviewData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userReviewData.schoolId
        )
    }

    /**
     * activityType comes from the view model, so reports carry whatever type the review view model
     * defines.
     */
    private fun createNewReportProblem(activityId: String, feedback: String): HashMap<String, Any> {
        return hashMapOf(
            "activityId" to activityId,
            "created" to FieldValue.serverTimestamp(),
            "feedback" to feedback,
            "levelId" to userReviewData.levelId,
            "reviewId" to userReviewData.reviewId,
            "subjectId" to userReviewData.subjectId,
            "activityType" to viewModel.ACTIVITY_TYPE,
            if (userReviewData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userReviewData.schoolId
        )
    }
}
