/*
 * Adapts StudyViewModel to review lessons by aiming its queries, document references, error logs
 * and last-activity updates at the review chosen through setReviewInfo. Every query and update
 * uses reviewId, so setReviewInfo has to run first; until then both NotAble checks report true.
 * The two add methods pass their maps straight to FirestoreRepository and return its Task for the
 * caller to observe.
 */
package com.soldenia.tesdopi.view.review

import android.util.Log
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.course.study.StudyViewModel
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import java.util.HashMap

class ReviewViewModel: StudyViewModel() {
    override val TAG: String
        get() = "REVIEW_VM"
    override val firestore: FirestoreRepository = FirestoreRepository()
    override var ACTIVITY_TYPE: String = "REVIEW"
    override val FIELD_LAST_ACTIVITY_ID: String
        get() = "lastReviewActivityId"
    override val isEnableShowHeader: Boolean = false
    override val sectionTitles: String
        get() = ""
    override val sectionNumber: Int = 0

    /**
     * Stays empty until setReviewInfo runs, and the empty value is what the two guards below test.
     */
    private var reviewId: String = ""
    fun setReviewInfo(reviewId: String) {
        this.reviewId = reviewId
    }
    override fun isQueryStudyDataNotAble(): Boolean = reviewId.isEmpty()
    override fun isQueryUserActivitiesNotAble(): Boolean = reviewId.isEmpty()

    /**
     * Reads the activities of the current review, sorted by their rank field.
     */
    override fun getQueryStudyData(): Query =
        firestore.getReviewActivities(reviewId).orderBy("rank")

    /**
     * Keeps only the user review activities whose userId equals the signed-in user id taken from
     * the repository.
     */
    override fun getQueryUserStudyData(): Query =
        firestore.getUserReviewActivities(reviewId)
            .whereEqualTo("userId", firestore.userId())


    override fun getUserStudyActivityDocRef(id: String): DocumentReference =
        firestore.getUserReviewActivities(reviewId).document(id)

    /**
     * Logs the failing document id and the review id, then the exception.
     */
    override fun logErrorFetchingStudyData(e: RuntimeException, docId: String) {
        Log.w(TAG, "error deserialize review activity: $docId")
        Log.w(TAG, "from review: $reviewId")
        Log.w(TAG, "reason: ", e)
    }
    override fun logErrorFetchingUserActivities(e: RuntimeException, docId: String) {
        Log.w(TAG, "error deserialize user review activity: $docId")
        Log.w(TAG, "from userReview: $reviewId")
        Log.w(TAG, "from user: ${firestore.userId()}")
        Log.w(TAG, "reason: ", e)
    }
    /**
     * Passes lastReviewActivityId as the field name the repository writes the activity id into.
     */
    override fun updateLastActivityId(activityId: String) {
        firestore.updateLastActivityIdReview(reviewId, activityId, FIELD_LAST_ACTIVITY_ID)
    }

    fun addUserActivityReview(userActivity: HashMap<String, Any>): Task<Void> =
        firestore.addUserActivityReview(userActivity)

    /**
     * Takes the user review map and the user activity map together and returns the single Task the
     * repository gives back.
     */
    fun addUserActivityReviewAndReview(
        userReview: HashMap<String, Any>, userActivity: HashMap<String, Any>
    ): Task<Void> =
        firestore.addUserActivityReviewAndReview(userReview, userActivity)

}
