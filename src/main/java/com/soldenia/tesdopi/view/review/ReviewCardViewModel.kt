/*
 * Feeds the review screen from Firestore through LiveData: the review's activities ordered by
 * rank, the review document itself, the user's LEARN activities in the section, and the section's
 * completedLearn count. Each getter registers a snapshot listener, turns documents into models
 * with toObject, copies the document id into the model's id, and publishes the result on a field
 * that is returned at once and updated on every later change. Documents that fail to deserialize
 * are logged and skipped, so one bad document does not block the rest. Only the getLearnData
 * listener is held, and it is removed on a repeat call or in onCleared.
 */
package com.soldenia.tesdopi.view.review

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.GetUserActivitiesData
import com.soldenia.tesdopi.model.ReviewActivityData
import com.soldenia.tesdopi.model.SectionReview
import com.soldenia.tesdopi.model.UserActivitiesSelectedOptionData
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import org.json.JSONObject

/**
 * Every getter except getLearnData adds a new snapshot listener on each call; getLearnData
 * replaces its previous one. Each listener feeds the same LiveData returned by every call.
 */
class ReviewCardViewModel(val sectionNumber: Int) : BaseViewModel() {

    override val TAG = "REVIEW_VIEW_MODEL"
    override val firestore = FirestoreRepository()



    /**
     * Backing fields are private and handed out as LiveData, so only the listeners here write
     * them.
     */
    private val learnData = MutableLiveData<List<ReviewActivityData>>()
    private val userActivities = MutableLiveData<Map<String, GetUserActivitiesData>>()
    private var completeUserActivity = MutableLiveData<Int>()
    private val reviewData = MutableLiveData<SectionReview>()
    private var learnDataRegistration: ListenerRegistration? = null


    fun getLearnData(reviewId: String): LiveData<List<ReviewActivityData>> {
        // Removing the old registration first keeps two queries from writing into learnData after
        // a call with a new reviewId.
        learnDataRegistration?.remove()
        learnDataRegistration = firestore.getReviewActivities(reviewId).orderBy("rank").addSnapshotListener(
            object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    // On a listen error the last published list is kept and nothing new is sent.
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        return
                    }
                    val listReviewActivityData = mutableListOf<ReviewActivityData>()
                    // The non-null assertion relies on Firestore giving a snapshot whenever it
                    // gives no error.
                    for (doc in snapshot!!) {
                        try {
                            val obj =
                                doc.toObject(ReviewActivityData::class.java)
                            obj.id = doc.id
                            listReviewActivityData.add(obj)
                        } catch (e: java.lang.RuntimeException) {
                            Log.d(
                                TAG,
                                "error deserialize reviewActivityData: ${doc.id}. reason: ",
                                e
                            )
                        }
                    }

                    // Set even when empty, so observers see a review with no activities as an
                    // empty list.
                    learnData.value = listReviewActivityData
                }
            }
        )
        return learnData
    }

    fun getReviewInfo(reviewId: String): LiveData<SectionReview> {
        firestore.getReviewInfo(reviewId).addSnapshotListener(object :
            EventListener<DocumentSnapshot> {
            override fun onEvent(doc: DocumentSnapshot?, exception: FirebaseFirestoreException?) {
                // Here an error publishes null, unlike getLearnData, so observers must handle a
                // null review.
                if (exception != null) {
                    Log.w(TAG, "Listen failed.", exception)
                    reviewData.value = null
                    return
                }

                // A document that does not exist also publishes null, while one that fails to
                // deserialize leaves the last value in place.
                if (doc != null && doc.exists()) {
                    try {
                        val sectionReview =
                            doc.toObject(SectionReview::class.java)
                        sectionReview?.id = doc.id
                        reviewData.value = sectionReview

                    } catch (e: java.lang.RuntimeException) {
                        Log.d(
                            TAG,
                            "error deserialize sectionReview: ${doc.id}. reason: ", e
                        )
                    }
                } else {
                    reviewData.value = null
                    Log.d(TAG, "Current data: null")
                }
            }
        })
        return reviewData
    }

    fun getUserActivity(
        userCourseId: String,
        userSectionId: String
    ): LiveData<Map<String, GetUserActivitiesData>> {
        // Restricts to LEARN activities of the signed-in user, taken from firestore.userId(),
        // ordered by rank; documents without these fields do not match.
        firestore.getUserCourseActivities(userCourseId, userSectionId).whereEqualTo(
            "type",
            "LEARN"
        ).whereEqualTo(
            "userId",
            firestore.userId()
        ).orderBy(
            "rank"
        ).addSnapshotListener(object :
            EventListener<QuerySnapshot> {
            override fun onEvent(doc: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    userActivities.value = null
                    return
                }
                // mutableMapOf keeps insertion order, so the map iterates in rank order, keyed by
                // document id.
                val results = mutableMapOf<String, GetUserActivitiesData>()

                for (d in doc!!) {
                    try {
                        val obj =
                            d.toObject(GetUserActivitiesData::class.java)
                        obj.id = d.id
                        results[obj.id] =
                            obj
                    } catch (e: java.lang.RuntimeException) {
                        Log.d(
                            TAG,
                            "error deserialize getUserActivitiesData: ${d.id}. reason: ",
                            e
                        )
                    }
                }
                userActivities.value = results
            }
        })
        return userActivities
    }

    fun getUserSection(
        userCourseId: String,
        userSectionId: String
    ): MutableLiveData<Int> {
        firestore.getUserSectionById(userCourseId, userSectionId)
            .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(
                    snapshot: DocumentSnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    // Errors and absent documents leave the last count unchanged, with no null
                    // published.
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        return
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d(TAG, "Current data: ${snapshot.data}")
                        val data = snapshot.data
                        val jsonObj = JSONObject(data!!)

                        // The count is read as a Long and narrowed to Int, so a stored 5 gives 5;
                        // a document without completedLearn reports 0.
                        if (snapshot.data!!.containsKey("completedLearn"))
                            completeUserActivity.value =
                                jsonObj.getLong("completedLearn")
                                    .toInt()
                        else
                            completeUserActivity.value = 0
                    } else {
                        Log.d(TAG, "Current data: null")
                    }
                }
            })

        return completeUserActivity
    }

    fun addSelectedOptionUserCourses(
        userActivitiesSelectedOptionData: UserActivitiesSelectedOptionData
    ) {
    }

    /**
     * Only the learn-data registration is held, so it is the one removed here before the base
     * class cleanup.
     */
    override fun onCleared() {
        learnDataRegistration?.remove()
        learnDataRegistration = null
        super.onCleared()
    }

}
