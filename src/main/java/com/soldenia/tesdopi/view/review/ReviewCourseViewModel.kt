/*
 * Keeps live Firestore listeners for levels, review courses and the user's reviews, and exposes
 * each result as LiveData. A getter starts its listener only while its LiveData holds no value,
 * and each fetch removes any earlier registration before attaching a new one; onCleared detaches
 * all three. Filters are applied only when a query is built, so they must be set before the
 * matching getter first runs. Reviews are grouped by levelId and ordered by a caller-supplied
 * level list, such as the one from getLevelData. User reviews are nested as levelId, then
 * reviewId, then review.
 */
package com.soldenia.tesdopi.view.review

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.ListenerRegistration
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.LevelData
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.ReviewCourse
import com.soldenia.tesdopi.model.ReviewCourseGroup
import com.soldenia.tesdopi.model.UserReview
import com.soldenia.tesdopi.repository.FirestoreRepository

class ReviewCourseViewModel : ViewModel() {
    private val TAG = "EXAM_COURSE_VM"
    private val firestore = FirestoreRepository()
    private val levelData = MutableLiveData<LevelData>()
    private val reviews = MutableLiveData<List<ReviewCourseGroup>>()
    private val userReviews = MutableLiveData<Map<String, Map<String, UserReview>>>()
    private var levelRegistration: ListenerRegistration? = null
    private var reviewRegistration: ListenerRegistration? = null
    private var userReviewRegistration: ListenerRegistration? = null

    /**
     * These default filters are used unless a setter runs before the first fetch; changing a
     * filter later does not affect a listener that is already attached.
     */
    private var levelFilter = QueryFilter()
    private var reviewFilter = QueryFilter()
    private var userReviewFilter = QueryFilter()

    fun setLevelFilter(filter: QueryFilter) {
        levelFilter = filter
    }

    fun setReviewFilter(filter: QueryFilter) {
        reviewFilter = filter
    }

    fun setUserReviewFilter(filter: QueryFilter) {
        userReviewFilter = filter
    }

    fun getLevelData(): LiveData<LevelData> {
        // A null value starts a fetch, so once a listener error resets the data to null, the next
        // call attaches a new listener.
        if (levelData.value == null) {
            fetchLevels()
        }
        return levelData
    }

    /**
     * The listener captures levelList. Once a value has arrived, calls with a different list
     * change nothing. Calls made before the first postValue lands each start a new listener that
     * replaces the previous one.
     */
    fun getReviewLessonBySubject(levelList: List<Level>): LiveData<List<ReviewCourseGroup>> {
        if (reviews.value == null) {
            fetchReviews(levelList)
        }
        return reviews
    }

    fun getUserReviews(): LiveData<Map<String, Map<String, UserReview>>> {
        if (userReviews.value == null) {
            fetchUserReviews()
        }
        return userReviews
    }

    private fun fetchLevels() {
        val levels = firestore.getLevels()
        // Removing the old registration keeps at most one level listener alive when the fetch
        // repeats.
        levelRegistration?.remove()
        levelRegistration = levelFilter.setFilter(levels)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    Log.w(TAG, "Listen failed for fetchLevels. reason: ", error)
                    // An error clears the data instead of keeping the last snapshot, so observers
                    // receive null.
                    levelData.value = null
                    return@addSnapshotListener
                }

                val levelList = mutableListOf<Level>()
                val levelMap = mutableMapOf<String, Level>()
                for (document in value!!) {
                    // A document that fails to deserialise is logged and skipped, so the rest of
                    // the snapshot is still used.
                    try {
                        val level = document.toObject(Level::class.java)
                        // The Firestore document id, not a stored field, becomes the level id and
                        // the key in levelMap.
                        level.id = document.id
                        levelList.add(level)
                        levelMap[level.id] = level
                    } catch (e: RuntimeException) {
                        Log.d(TAG, "error deserialize level: ${document.id}")
                        Log.d(TAG, "reason: ", e)
                    }
                }
                val data = LevelData(levelList, levelMap)
                // postValue hands the result to the main thread, so observers see it after this
                // callback returns.
                levelData.postValue(data)
            }
    }

    private fun fetchReviews(levelList: List<Level>) {
        val review = firestore.getReviews()
        reviewRegistration?.remove()
        reviewRegistration = reviewFilter.setFilter(review)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    Log.w(TAG, "Listen failed for fetchReviews. reason: ", error)
                    reviews.value = null
                    return@addSnapshotListener
                }

                val courseGroupMap = mutableMapOf<String, ArrayList<ReviewCourse>>()
                for (document in value!!) {
                    try {
                        val reviewCourse = document.toObject(ReviewCourse::class.java)
                        Log.d(TAG, "course's rank: ${reviewCourse.rank}")
                        // This value feeds only the log line below. A missing "km" entry gives
                        // null, while a value that is not a map throws, and the catch below then
                        // skips the whole document.
                        val translate: HashMap<String, String>? = reviewCourse.translate["km"] as HashMap<String, String>?
                        Log.d(TAG, "course: ${translate?.get("title")}")
                        // The first course of a level starts a new list and later courses are
                        // appended, so within a level courses keep snapshot order.
                        if (courseGroupMap[reviewCourse.levelId].isNullOrEmpty()) {
                            courseGroupMap[reviewCourse.levelId] = arrayListOf(reviewCourse)
                        } else {
                            courseGroupMap[reviewCourse.levelId]!!.add(reviewCourse)
                        }

                    } catch (e: RuntimeException) {
                        Log.d(TAG, "error deserialize review: ${document.id}")
                        Log.d(TAG, "reason: ", e)
                    }
                }
                val reviewCourseGroup = mutableListOf<ReviewCourseGroup>()
                // Groups follow the order of levelList. Levels without courses are left out, and
                // so are courses whose levelId is not in the list. Example: levels [A, B, C] with
                // courses only for C and A give groups [A, C].
                for (level in levelList) {
                    if (courseGroupMap[level.id].isNullOrEmpty()) {
                        continue
                    }
                    reviewCourseGroup.add(ReviewCourseGroup(level.id, courseGroupMap.getValue(level.id)))
                }
                reviews.postValue(reviewCourseGroup)
            }
    }

    private fun fetchUserReviews() {
        val userReview = firestore.getUserReviews()
        userReviewRegistration?.remove()
        userReviewRegistration = userReviewFilter.setFilter(userReview)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    Log.w(TAG, "Listen failed for fetchUserReviews. reason: ", error)
                    userReviews.value = null
                    return@addSnapshotListener
                }

                val userReviewMap = mutableMapOf<String, MutableMap<String, UserReview>>()
                for (document in value!!) {
                    try {
                        val review = document.toObject(UserReview::class.java)
                        review.id = document.id
                        // Entries are nested by levelId and then reviewId; a later document with
                        // the same pair overwrites the earlier one.
                        if (userReviewMap.containsKey(review.levelId)) {
                            userReviewMap[review.levelId]?.set(review.reviewId, review)
                        } else {
                            val rMap = mutableMapOf<String, UserReview>()
                            rMap[review.reviewId] = review
                            userReviewMap[review.levelId] = rMap
                        }
                    } catch (e: RuntimeException) {
                        Log.d(TAG, "error deserialize user review: ${document.id}")
                        Log.d(TAG, "reason: ", e)
                    }
                }
                userReviews.postValue(userReviewMap)
            }
    }

    /**
     * Detaches every listener so that none keeps running after the ViewModel is gone.
     */
    override fun onCleared() {
        levelRegistration?.remove()
        reviewRegistration?.remove()
        userReviewRegistration?.remove()
        super.onCleared()
    }
}
