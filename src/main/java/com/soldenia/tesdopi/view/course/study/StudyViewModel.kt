/*
 * Streams lesson documents from one Firestore query and the user's own activity records from
 * another, and publishes each as LiveData for the study screens. Subclasses supply the queries,
 * the per-activity document reference, the activity type and the section header data. getStudyData
 * and getUserActivities either publish an empty result when the subclass reports its query
 * unusable, or attach a fresh snapshot listener whose callback rebuilds the whole result on every
 * change. Each lesson becomes a fixed run of cards: an optional section header, then title, video,
 * content, practice and end. The write methods pass answers on to the repository and only log
 * failures, and both listeners are removed in onCleared.
 */
package com.soldenia.tesdopi.view.course.study

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.CardItem
import com.soldenia.tesdopi.model.CardItemActivityTitle
import com.soldenia.tesdopi.model.CardItemContent
import com.soldenia.tesdopi.model.CardItemEnd
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.CardItemPractice
import com.soldenia.tesdopi.model.CardItemSectionTitle
import com.soldenia.tesdopi.model.CardItemVideo
import com.soldenia.tesdopi.model.GetUserActivitiesData
import com.soldenia.tesdopi.model.PracticeOptionLearn
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import org.json.JSONObject

abstract class StudyViewModel : BaseViewModel() {

    abstract fun getUserStudyActivityDocRef(id: String): DocumentReference
    abstract override val firestore: FirestoreRepository
    abstract override val TAG: String
    abstract val ACTIVITY_TYPE: String

    abstract fun getQueryStudyData(): Query
    abstract fun getQueryUserStudyData(): Query

    abstract fun isQueryStudyDataNotAble(): Boolean
    abstract fun isQueryUserActivitiesNotAble(): Boolean
    abstract val sectionTitles: String
    abstract val sectionNumber: Int
    /**
     * Holds the live registration so a later fetch can remove it before attaching a new one;
     * otherwise several listeners would write to the same LiveData.
     */
    private var listenerUserActivities: ListenerRegistration? = null
    private var listenerStudyData: ListenerRegistration? = null
    /**
     * Kept private and mutable here, handed out only as read-only LiveData by the getters below.
     */
    private val learnData = MutableLiveData<List<CardItemList>>()
    private val userActivities = MutableLiveData<Map<String, GetUserActivitiesData>>()
    abstract val isEnableShowHeader: Boolean

    abstract fun logErrorFetchingStudyData(e: RuntimeException, docId: String)
    abstract fun logErrorFetchingUserActivities(e: RuntimeException, docId: String)

    /**
     * Each call re-attaches the listener but always returns the same LiveData instance, so
     * existing observers keep receiving updates. The empty list is set synchronously, so this must
     * run on the main thread.
     */
    fun getStudyData(): LiveData<List<CardItemList>> {
        if (isQueryStudyDataNotAble()) {
            learnData.value = emptyList()
        } else {
            fetchStudyData()
        }
        return learnData
    }

    fun getUserActivities(): LiveData<Map<String, GetUserActivitiesData>> {
        if (isQueryUserActivitiesNotAble()) {
            userActivities.value = emptyMap()
        } else {
            fetchUserActivities()
        }
        return userActivities
    }

    /**
     * Rebuilds the user-activity listener from a fresh getQueryUserStudyData result. Unlike
     * getUserActivities, it does not consult isQueryUserActivitiesNotAble first.
     */
    fun updateUserActivitiesListener() {
        if (listenerUserActivities != null) {
            listenerUserActivities!!.remove()
        }
        fetchUserActivities()
    }

    private fun fetchStudyData() {
        listenerStudyData?.remove()
        listenerStudyData = getQueryStudyData().addSnapshotListener { value: QuerySnapshot?, e: FirebaseFirestoreException? ->
            if (e != null) {
                Log.w(TAG, "Listen failed for fetchLearnData. reason: ", e)
                return@addSnapshotListener
            }
            val listLearnData: MutableList<CardItemList> = ArrayList()
            // Cleared only after a document converts without throwing, so if the first document
            // fails, the header goes on the first lesson that does succeed.
            var isFirstLesson = true
            for (document in value!!) {
                try {
                    val data = document.toObject(CardItem::class.java)
                    data.id = document.id
                    @Suppress("UNCHECKED_CAST")
                    val dataQuestion = data.question as Map<String, Any>
                    val cardItemActivityTitle = CardItemActivityTitle()
                    val cardItemContent = CardItemContent()
                    val cardItemVideo = CardItemVideo()
                    val questionJsonObject = JSONObject(dataQuestion)
                    val cardItemPractice = CardItemPractice()
                    val cardItemEnd = CardItemEnd()
                    cardItemContent.contents = HashMap()
                    cardItemActivityTitle.activityTitle = HashMap()
                    cardItemVideo.mediaUrl = HashMap()
                    cardItemPractice.question = HashMap()
                    cardItemPractice.solution = HashMap()
                    cardItemPractice.options = ArrayList()
                    // If a language or key is missing, the safe call yields null and toString()
                    // turns it into the text "null", which is what gets stored.
                    cardItemContent.contents["en"] = data.translate["en"]?.get("content").toString()
                    cardItemContent.contents["km"] = data.translate["km"]?.get("content").toString()
                    cardItemActivityTitle.activityTitle["en"] =
                        data.translate["en"]?.get("title").toString()
                    cardItemActivityTitle.activityTitle["km"] =
                        data.translate["km"]?.get("title").toString()
                    cardItemVideo.mediaUrl["en"] = data.translate["en"]?.get("video").toString()
                    cardItemVideo.mediaUrl["km"] = data.translate["km"]?.get("video").toString()
                    // An empty question map leaves the practice card with empty maps and an unset
                    // type, but the card is still added.
                    if (questionJsonObject.length() != 0) {
                        // An absent or JSON-null questionType becomes an empty string.
                        cardItemPractice.type = if (questionJsonObject.isNull("questionType")) {
                            ""
                        } else questionJsonObject.getString("questionType")

                        cardItemPractice.question["en"] = questionJsonObject.getJSONObject("translate").getJSONObject("en").get("title").toString()
                        cardItemPractice.question["km"] = questionJsonObject.getJSONObject("translate").getJSONObject("km").get("title").toString()
                        val solutionEn = HashMap<String, String>()
                        solutionEn["hint"] = questionJsonObject.getJSONObject("translate").getJSONObject("en").get("hint").toString()
                        solutionEn["solution"] = questionJsonObject.getJSONObject("translate").getJSONObject("en").get("solution").toString()
                        solutionEn["title"] = questionJsonObject.getJSONObject("translate").getJSONObject("en").get("title").toString()
                        solutionEn["video"] = questionJsonObject.getJSONObject("translate").getJSONObject("en").get("video").toString()
                        val solutionKm = HashMap<String, String>()
                        solutionKm["hint"] = questionJsonObject.getJSONObject("translate").getJSONObject("km").get("hint").toString()
                        solutionKm["solution"] = questionJsonObject.getJSONObject("translate").getJSONObject("km").get("solution").toString()
                        solutionKm["title"] = questionJsonObject.getJSONObject("translate").getJSONObject("km").get("title").toString()
                        solutionKm["video"] = questionJsonObject.getJSONObject("translate").getJSONObject("km").get("video").toString()
                        cardItemPractice.solution["en"] = solutionEn
                        cardItemPractice.solution["km"] = solutionKm
                        val length = questionJsonObject.getJSONArray("options").length()
                        // Options are numbered from one, so the option at index 2 is created with
                        // position 3.
                        for (i in 0 until length) {
                            val obj = questionJsonObject.getJSONArray("options").get(i) as JSONObject
                            // A non-boolean isCorrect makes this cast throw, which drops the whole
                            // lesson, not just this option.
                            val correct = obj.get("isCorrect") as Boolean
                            val optionList = HashMap<String, HashMap<String, String>>()
                            val optionEn = HashMap<String, String>()
                            val optionKm = HashMap<String, String>()
                            optionEn["title"] = obj.getJSONObject("translate").getJSONObject("en").get("title").toString()
                            optionKm["title"] = obj.getJSONObject("translate").getJSONObject("km").get("title").toString()
                            optionList["en"] = optionEn
                            optionList["km"] = optionKm
                            cardItemPractice.options.add(PracticeOptionLearn(i + 1, correct, optionList))
                        }
                    }
                    val learnVideo = CardItemList()
                    learnVideo.id = data.id
                    learnVideo.rank = data.rank
                    // The type comes from the subclass, not from the document, so every lesson in
                    // one snapshot shares it.
                    learnVideo.type = ACTIVITY_TYPE
                    // The section header is added only to the first successfully parsed lesson,
                    // and only when the subclass enables headers.
                    if (isEnableShowHeader && isFirstLesson) {
                        val cardItemSectionTitle = CardItemSectionTitle()
                        cardItemSectionTitle.number = sectionNumber
                        cardItemSectionTitle.sectionTitle = sectionTitles
                        learnVideo.cardList.add(cardItemSectionTitle)
                    }
                    learnVideo.cardList.add(cardItemActivityTitle)
                    learnVideo.cardList.add(cardItemVideo)
                    learnVideo.cardList.add(cardItemContent)
                    learnVideo.cardList.add(cardItemPractice)
                    learnVideo.cardList.add(cardItemEnd)
                    listLearnData.add(learnVideo)
                    isFirstLesson = false
                } catch (ex: RuntimeException) {
                    logErrorFetchingStudyData(ex, document.id)
                }
            }
            // A single lesson is shown without the section header
            if (isEnableShowHeader && listLearnData.size == 1) {
                if (listLearnData[0].cardList[0] is CardItemSectionTitle) {
                    listLearnData[0].cardList.removeAt(0)
                }
            }
            // Every snapshot replaces the whole list. Lessons that failed to parse are simply
            // absent, and order follows the query result, since rank is only copied.
            learnData.value = listLearnData
        }
    }

    private fun fetchUserActivities() {
        val docRef = getQueryUserStudyData()
        listenerUserActivities?.remove()
        listenerUserActivities = docRef.addSnapshotListener { value: QuerySnapshot?, e: FirebaseFirestoreException? ->
            if (e != null) {
                Log.w(TAG, "Listen failed for fetchUserActivities. reason: ", e)
                // Publishing null lets observers tell a failed listen apart from a user with no
                // activities, which gives an empty map.
                userActivities.value = null
                return@addSnapshotListener
            }
            // Insertion order follows the query. Entries are keyed by activityId, so when two
            // documents share an activityId, the later one overwrites the earlier.
            val activityList: MutableMap<String, GetUserActivitiesData> = LinkedHashMap()
            for (document in value!!) {
                try {
                    val lastActivities = document.toObject(GetUserActivitiesData::class.java)
                    lastActivities.id = document.id
                    activityList[lastActivities.activityId] = lastActivities
                } catch (ex: RuntimeException) {
                    logErrorFetchingUserActivities(ex, document.id)
                }
            }
            userActivities.setValue(activityList)
        }
    }

    /**
     * The write's outcome is only logged on failure; callers get no result back.
     */
    fun addUserActivityMCQ(id: String, data: HashMap<String, Any>) {
        getUserStudyActivityDocRef(id)
        val docRef = getUserStudyActivityDocRef(id)
        firestore.addUserActivityMCQ(docRef, data).addOnFailureListener {
            Log.e(TAG, "Failed to addUserActivityMCQ!")
        }
    }

    fun addUserActivityInput(id: String, data: HashMap<String, Any>) {
        val docRef = getUserStudyActivityDocRef(id)
        firestore.addUserActivityInput(docRef, data).addOnFailureListener {
            Log.e(TAG, "Failed to addUserActivityInput!")
        }
    }

    fun addUserActivityMCQCheckAnswer(id: String, data: HashMap<String, Any>) {
        val docRef = getUserStudyActivityDocRef(id)
        firestore.addUserActivityMCQCheckAnswer(docRef, data).addOnFailureListener {
            Log.e(TAG, "Failed to addUserActivityMCQCheckAnswer!")
        }
    }

    /**
     * An empty id skips the write entirely and logs nothing.
     */
    fun addUserActivityInputCheckAnswer(id: String, data: HashMap<String, Any>) {
        if (id.isNotEmpty()) {
            val docRef = getUserStudyActivityDocRef(id)
            firestore.addUserActivityInputCheckAnswer(docRef, data).addOnFailureListener {
                Log.e(TAG, "Failed to addUserActivityInputCheckAnswer!")
            }
        }
    }

    /**
     * Unlike the other writes, this returns the Task so the caller can react to success or failure
     * itself.
     */
    fun addReportProblem(reportProblem: HashMap<String, Any>): Task<Void> {
        return firestore.addReportProblem(reportProblem)
    }

    /**
     * Both registrations are removed so snapshot callbacks stop writing to LiveData once the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        listenerStudyData?.remove()
        listenerUserActivities?.remove()
        super.onCleared()
    }

    abstract fun updateLastActivityId(activityId: String)
    abstract val FIELD_LAST_ACTIVITY_ID: String
}
