/*
 * Keeps a test screen's course questions, the user's saved answers and the user's last visited
 * activity in LiveData, each fed by a Firestore snapshot listener, and forwards result writes to
 * FirestoreRepository. Subclasses supply the activity type used as the "type" filter and the field
 * names passed to the repository, so one class serves several kinds of test. Each public getter
 * checks its ids, then either starts a listener that republishes on every change or publishes an
 * empty value at once. Listener registrations live in fields; the fetchers that keep one remove
 * the earlier registration first, and onCleared removes them all.
 */
package com.soldenia.tesdopi.view.course.test

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.FinishTestItem
import com.soldenia.tesdopi.model.QuestionListItem
import com.soldenia.tesdopi.model.QuestionOptionItem
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

abstract class TestViewModel : BaseViewModel() {

    /**
     * Shared by the full test flow and the retake flow: getQuestions(courseId, sectionId) and
     * getQuestionsRetake both write here, so observers see whichever listener emitted last. Null
     * means the last listen failed.
     */
    private val questions = MutableLiveData<List<TestQuestion>>()
    private val questionList = MutableLiveData<List<QuestionListItem>>()
    /**
     * User answers keyed by their activityId field, in rank order; null after a failed listen,
     * empty when ids are missing.
     */
    private val userQuestions = MutableLiveData<Map<String, UserTestQuestion>>()
    /**
     * An empty string stands for no known last activity, whether the ids were empty, the listen
     * failed, the document is missing or the field is absent.
     */
    private val userLastActivityId = MutableLiveData<String>()
    /**
     * Declared lateinit rather than nullable, so every removal is guarded by isInitialized;
     * reading it before the first fetchUserQuestion would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var listenerUserQuestions: ListenerRegistration
    private var listenerQuestions: ListenerRegistration? = null
    private var listenerQuestionList: ListenerRegistration? = null
    private var listenerUserLastActivity: ListenerRegistration? = null

    /**
     * Value matched against each activity document's "type" field in every query here.
     */
    abstract val ACTIVITY_TYPE: String

    /**
     * Field names handed to the repository when a finished test is saved; the subclass decides
     * which document fields receive the score, the last score and the done flag.
     */
    abstract val FIELD_SCORE_NAME: String
    abstract val FIELD_LAST_SCORE_NAME: String
    abstract val FIELD_IS_TEST_DONE_NAME: String
    /**
     * Field on the user section document that stores the last activity id; the listener reads it
     * and updateLastActivityId writes it.
     */
    abstract val FIELD_LAST_ACTIVITY_ID: String

    abstract val FLOW_TAG_FIRST_TIME_RETAKE: Int
    abstract val FLOW_TAG_RETAKE_ALL_FLOW: Int
    abstract val FLOW_TAG_RETAKE_WRONG_FLOW: Int

    abstract override val firestore: FirestoreRepository

    /**
     * Used for warnings from listeners; the debug logs use a fixed tag instead.
     */
    abstract override val TAG: String

    // to get all question ordered in TestViewModel
    fun getQuestions(): MutableLiveData<List<TestQuestion>> {
        return questions
    }

    /**
     * Returns the instance filled by getQuestionList and getRetakeQuestionList without starting
     * any listener.
     */
    fun getQuestionList(): MutableLiveData<List<QuestionListItem>> {
        return questionList
    }

    /**
     * Starts or restarts the live query and returns at once; the first list arrives later through
     * the LiveData. With an empty id it sets the value synchronously, which LiveData allows only
     * on the main thread.
     */
    fun getQuestions(courseId: String, sectionId: String): LiveData<List<TestQuestion>> {
        Log.d("TestViewModel", "getQuestions")
        if (courseId.isNotEmpty() && sectionId.isNotEmpty()) {
            fetchQuestions(courseId, sectionId)
        } else {
            questions.value = emptyList()
        }
        return questions
    }

    /**
     * Results include only documents whose version equals the given version and whose userId is
     * the signed-in user's, as read from firestore.userId().
     */
    fun getUserQuestions(
        userCourseId: String, userSectionId: String, version: Int
    ): LiveData<Map<String, UserTestQuestion>> {
        Log.d("TestViewModel", "getUserQuestions")
        if (userCourseId.isNotEmpty() && userSectionId.isNotEmpty()) {
            fetchUserQuestion(userCourseId, userSectionId, version)
        } else {
            userQuestions.value = emptyMap()
        }
        return userQuestions
    }

    /**
     * Unlike getUserQuestions, this skips the empty-id check, so blank ids go straight into the
     * query. fetchUserQuestion repeats the removal below, so the old listener is gone before the
     * new one is attached either way.
     */
    fun updateUserQuestionsListener(
        userCourseId: String, userSectionId: String, version: Int
    ) {
        Log.d("TestViewModel", "updateUserQuestionsListener")
        if (::listenerUserQuestions.isInitialized) {
            Log.d("TestViewModel", "listenerUserQuestions.remove()")
            listenerUserQuestions.remove()
        }
        fetchUserQuestion(userCourseId, userSectionId, version)
    }

    /**
     * retakeQuestionMap holds values of each activity document's "id" field, not Firestore
     * document ids; only matching documents are published.
     */
    fun getQuestionsRetake(
        courseId: String, sectionId: String, retakeQuestionMap: HashSet<String>
    ): LiveData<List<TestQuestion>> {
        if (courseId.isNotEmpty() && sectionId.isNotEmpty()) {
            fetchQuestionsRetake(courseId, sectionId, retakeQuestionMap)
        } else {
            questions.value = emptyList()
        }
        return questions
    }

    fun getQuestionList(
        courseId: String, sectionId: String
    ): LiveData<List<QuestionListItem>> {
        if (courseId.isNotEmpty() && sectionId.isNotEmpty()) {
            fetchQuestionList(courseId, sectionId)
        } else {
            questionList.value = emptyList()
        }
        return questionList
    }

    fun getRetakeQuestionList(
        courseId: String, sectionId: String, retakeQuestionMap: HashSet<String>
    ): LiveData<List<QuestionListItem>> {
        if (courseId.isNotEmpty() && sectionId.isNotEmpty()) {
            fetchRetakeQuestionList(courseId, sectionId, retakeQuestionMap)
        } else {
            questionList.value = emptyList()
        }
        return questionList
    }

    /**
     * Builds the same query fetchUserQuestion listens to, but returns it unexecuted so the caller
     * chooses how to run it.
     */
    fun getRetakeQuestionMap(
        userCourseId: String, userSectionId: String, version: Int
    ): Query {
        return firestore.getUserCourseActivities(userCourseId, userSectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .whereEqualTo("version", version)
            .whereEqualTo("userId", firestore.userId())
            .orderBy("rank")
    }

    /**
     * Returns immediately; the id arrives later from the section document listener.
     */
    fun getUserLastActivityId(
        userCourseId: String, userSectionId: String
    ): LiveData<String> {
        if (userCourseId.isNotEmpty() && userSectionId.isNotEmpty()) {
            fetchCurrentUserActivity(userCourseId, userSectionId)
        } else {
            userLastActivityId.value = ""
        }
        return userLastActivityId
    }

    /**
     * Each snapshot is rebuilt into a fresh list rather than patched, so removed or reordered
     * documents disappear or move on the next event.
     */
    private fun fetchQuestions(courseId: String, sectionId: String) {
        Log.d("TestViewModel", "fetchQuestions")
        // Removing first keeps one live query per LiveData; otherwise the old and new queries
        // would both keep writing into questions.
        listenerQuestions?.remove()
        listenerQuestions = firestore.getCourseActivities(courseId, sectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .orderBy("rank")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        // Null, not an empty list, marks a failed listen; observers must handle
                        // it.
                        questions.value = null
                        return
                    }
                    val listTestQuestion: ArrayList<TestQuestion> = ArrayList()
                    // A null snapshot without an error publishes an empty list.
                    snapshot?.let {
                        for ((i, doc) in snapshot.withIndex()) {
                            try {
                                val question = doc.toObject(TestQuestion::class.java)
                                question.id = doc.id
                                // rank becomes the position after orderBy("rank"), not the stored
                                // value: stored ranks 10, 20 and 40 become 0, 1 and 2.
                                question.rank = i

                                // convert the raw question options into QuestionOptionItem
                                val tempQuestion = if (doc.get("question") != null)
                                    doc.get("question") as HashMap<String, Any>
                                else
                                    HashMap()

                                // A missing question map or options array yields no options rather
                                // than a failure; the question is still published with an empty
                                // option list.
                                val tempOptions: ArrayList<Any> =
                                    if (tempQuestion["options"] != null) {
                                        tempQuestion["options"] as ArrayList<Any>
                                    } else {
                                        ArrayList()
                                    }
                                val questionOptionItems = ArrayList<QuestionOptionItem>()
                                for (option in tempOptions) {
                                    // A missing isCorrect or status, or a value of the wrong type,
                                    // throws inside the try, so the whole question is dropped and
                                    // logged, not just that option. Firestore returns whole
                                    // numbers as Long, hence the toInt on status.
                                    option as HashMap<String, Any>
                                    val optionItem = QuestionOptionItem(
                                        isCorrect = option.get("isCorrect") as Boolean,
                                        status = (option["status"] as Long).toInt(),
                                        translate = option["translate"] as HashMap<String, HashMap<String, String>>
                                    )
                                    questionOptionItems.add(optionItem)
                                }
                                // Replaces whatever toObject mapped into option with the converted
                                // items.
                                question.question.option = questionOptionItems

                                listTestQuestion.add(question)
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize question: ${doc.id}")
                                Log.w(TAG, "from section: $sectionId")
                                Log.w(TAG, "from course: $courseId")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                    }
                    questions.value = listTestQuestion
                }
            })
    }

    private fun fetchUserQuestion(
        userCourseId: String, userSectionId: String, version: Int
    ) {
        Log.d("TestViewModel", "fetchUserQuestion")
        // Any earlier registration is removed before the new one is assigned.
        if (::listenerUserQuestions.isInitialized) {
            listenerUserQuestions.remove()
        }
        listenerUserQuestions = firestore
            .getUserCourseActivities(userCourseId, userSectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .whereEqualTo("version", version)
            .whereEqualTo("userId", firestore.userId())
            .orderBy("rank")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        userQuestions.value = null
                        return
                    }
                    val listTestQuestion = LinkedHashMap<String, UserTestQuestion>()
                    // Documents arrive in rank order and LinkedHashMap keeps that order for
                    // observers. If two documents share an activityId, the later one's value wins
                    // but the key keeps its first position.
                    for (doc in snapshot!!) {
                        try {
                            val question = doc.toObject(UserTestQuestion::class.java)
                            question.id = doc.id
                            listTestQuestion[question.activityId] = question
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize question: ${doc.id}")
                            Log.w(TAG, "from userSection: $userSectionId")
                            Log.w(TAG, "from userCourse: $userCourseId")
                            Log.w(TAG, "from user: ${firestore.userId()}")
                            Log.w(TAG, "reason: ", e)
                        }

                    }
                    userQuestions.value = listTestQuestion
                }
            })
    }

    private fun fetchQuestionsRetake(
        courseId: String, sectionId: String, retakeQuestionMap: HashSet<String>
    ) {
        // The filtering happens on the client: every activity of this type is fetched, and those
        // whose "id" is absent from retakeQuestionMap are skipped.
        firestore.getCourseActivities(courseId, sectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .orderBy("rank")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        questions.value = null
                        return
                    }
                    val listTestQuestion: ArrayList<TestQuestion> = ArrayList()
                    snapshot?.let {
                        for ((i, doc) in snapshot.withIndex()) {
                            // rank keeps the index in the full list, not in the filtered one: if
                            // only the second and fourth documents match, their ranks are 1 and 3.
                            if (retakeQuestionMap.contains(doc.get("id"))) {
                                try {
                                    val question = doc.toObject(TestQuestion::class.java)
                                    question.id = doc.id
                                    question.rank = i
                                    // Unlike fetchQuestions, a missing question map or options
                                    // array throws here, so such a question is left out of the
                                    // retake list entirely.
                                    val tempQuestion = doc.get("question") as HashMap<String, Any>
                                    val tempOptions = tempQuestion["options"] as ArrayList<Any>
                                    val questionOptionItems = ArrayList<QuestionOptionItem>()
                                    for (option in tempOptions) {
                                        val optionItem = QuestionOptionItem(
                                            (option as HashMap<String, Any>)["isCorrect"] as Boolean,
                                            (option["status"] as Long).toInt(),
                                            option["translate"] as HashMap<String, HashMap<String, String>>
                                        )
                                        questionOptionItems.add(optionItem)
                                    }
                                    question.question.option = questionOptionItems

                                    listTestQuestion.add(question)
                                } catch (e: RuntimeException) {
                                    Log.w(TAG, "error deserialize question retake: ${doc.id}")
                                    Log.w(TAG, "from section: $sectionId")
                                    Log.w(TAG, "from course: $courseId")
                                    Log.w(TAG, "reason: ", e)

                                }
                            }
                        }
                    }
                    // An empty retake set publishes an empty list while the listener stays active.
                    questions.value = listTestQuestion
                }
            })
    }

    /**
     * A lighter view of the same documents, with only toObject mapping and no option conversion,
     * so for the same snapshot item i here and question i from fetchQuestions share id and rank.
     */
    private fun fetchQuestionList(
        courseId: String, sectionId: String
    ) {
        listenerQuestionList?.remove()
        listenerQuestionList = firestore.getCourseActivities(courseId, sectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .orderBy("rank")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        questionList.value = null
                        return
                    }
                    val listQuestion = ArrayList<QuestionListItem>()
                    snapshot?.let {
                        for ((i, doc) in snapshot.withIndex()) {
                            try {
                                val question = doc.toObject(QuestionListItem::class.java)
                                question.id = doc.id
                                question.rank = i

                                listQuestion.add(question)
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize question list item: ${doc.id}")
                                Log.w(TAG, "from section: $sectionId")
                                Log.w(TAG, "from course: $courseId")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                    }
                    questionList.value = listQuestion
                }
            })
    }

    private fun fetchRetakeQuestionList(
        courseId: String, sectionId: String, retakeQuestionMap: HashSet<String>
    ) {
        // Shares listenerQuestionList with fetchQuestionList, so switching between the full and
        // retake lists replaces the earlier query.
        listenerQuestionList?.remove()
        listenerQuestionList = firestore.getCourseActivities(courseId, sectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .orderBy("rank")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        questionList.value = null
                        return
                    }
                    val listQuestion = ArrayList<QuestionListItem>()
                    snapshot?.let {
                        for ((i, doc) in snapshot.withIndex()) {
                            // Ranks keep the same gaps as in the retake question fetch, so list
                            // items line up with retake questions by rank.
                            if (retakeQuestionMap.contains(doc.get("id"))) {
                                try {
                                    val question = doc.toObject(QuestionListItem::class.java)
                                    question.id = doc.id
                                    question.rank = i
                                    listQuestion.add(question)
                                } catch (e: RuntimeException) {
                                    Log.w(TAG, "error deserialize retake question list item: ${doc.id}")
                                    Log.w(TAG, "from section: $sectionId")
                                    Log.w(TAG, "from course: $courseId")
                                    Log.w(TAG, "reason: ", e)
                                }
                            }
                        }
                    }
                    questionList.value = listQuestion
                }
            })
    }

    /**
     * Listens to a single section document instead of a query.
     */
    private fun fetchCurrentUserActivity(userCourseId: String, userSectionId: String) {
        listenerUserLastActivity?.remove()
        listenerUserLastActivity = firestore.getUserSectionById(userCourseId, userSectionId)
            .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        userLastActivityId.value = ""
                        return
                    }
                    var lastActivityId = ""
                    // A missing document is not treated as an error: it publishes an empty string
                    // just like a missing field.
                    if (snapshot != null && snapshot.exists()) {
                        // If the document exists but lacks the field, the id stays "".
                        lastActivityId = snapshot[FIELD_LAST_ACTIVITY_ID]?.toString() ?: ""
                    } else {
                        Log.d(TAG, "$FIELD_LAST_ACTIVITY_ID's data: null")
                    }
                    // Any field type is turned into text with toString, so a stored number 42
                    // publishes "42".
                    userLastActivityId.value = lastActivityId
                }
            })
    }

    /**
     * Open so subclasses can add work around the write; the base version hands only the activity
     * map to the repository and returns its Task for the caller to observe.
     */
    open fun addUserActivity(
        userActivity: HashMap<String, Any>, versionCount: Int
    ): Task<Void> {
        return firestore.addUserActivity(userActivity)
    }

    /**
     * The base version writes the map to the given activity id under the user course and section.
     */
    open fun updateUserActivity(
        userCourseId: String, userSectionId: String, id: String,
        userActivity: HashMap<String, Any>, isFirstTime: Boolean
    ): Task<Void> {
        return firestore.updateUserActivity(userCourseId, userSectionId, id, userActivity)
    }

    /**
     * Both maps go to one repository call, so the caller gets a single Task for the pair.
     */
    open fun addUserActivityAndSection(
        userSection: HashMap<String, Any>,
        userActivity: HashMap<String, Any>,
        versionCount: Int
    ): Task<Void> {
        return firestore.addUserActivityAndSection(userSection, userActivity)
    }

    /**
     * Adds the course map to the previous write, and the caller still gets a single Task covering
     * all three maps.
     */
    open fun addUserActivityAndSectionAndCourse(
        userCourse: HashMap<String, Any>,
        userSection: HashMap<String, Any>,
        userActivity: HashMap<String, Any>,
        versionCount: Int
    ): Task<Void> {
        return firestore.addUserActivityAndSectionAndCourse(userCourse, userSection, userActivity)
    }

    /**
     * The subclass field names are passed along so the repository writes scores into this test
     * type's own fields.
     */
    fun updateUserTestQuestionFinish(
        finishTestItem: FinishTestItem,
        questions: List<TestQuestion>,
        userQuestions: Map<String, UserTestQuestion>
    ): Task<Void> {
        return firestore.updateUserTestQuestionFinish(
            finishTestItem, questions, userQuestions,
            FIELD_IS_TEST_DONE_NAME, FIELD_LAST_SCORE_NAME,
            FIELD_SCORE_NAME
        )
    }

    /**
     * Writes the field that fetchCurrentUserActivity reads; while that listener is active, it
     * republishes the new id.
     */
    fun updateLastActivityId(
        userCourseId: String, userSectionId: String, activityId: String
    ): Task<Void> {
        return firestore.updateLastActivityId(
            userCourseId, userSectionId, activityId, FIELD_LAST_ACTIVITY_ID
        )
    }

    /**
     * document() with no path makes a reference with a new random id and writes nothing, so
     * callers can put the id into related maps before saving.
     */
    fun getNewUserCourseDocRef(): DocumentReference {
        return firestore.getUserCourses().document()
    }

    /**
     * Same as above, but the new id is for a section under the given user course.
     */
    fun getNewUserSectionDocRef(userCourseId: String): DocumentReference {
        return firestore.getUserCourseSections(userCourseId).document()
    }

    /**
     * Forwards the report map unchanged and returns the repository's Task.
     */
    fun addReportProblem(reportProblem: HashMap<String, Any>): Task<Void> {
        return firestore.addReportProblem(reportProblem)
    }

    /**
     * Runs when the ViewModel is discarded and removes every registration held in a field, so
     * those listeners stop writing into its LiveData.
     */
    override fun onCleared() {
        super.onCleared()
        listenerQuestions?.remove()
        listenerQuestionList?.remove()
        listenerUserLastActivity?.remove()
        if (::listenerUserQuestions.isInitialized) {
            listenerUserQuestions.remove()
        }
    }
}
