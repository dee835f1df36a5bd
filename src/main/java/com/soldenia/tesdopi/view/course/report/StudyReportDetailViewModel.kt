/*
 * Loads a course's lesson sections, the user's progress on those sections, and the competency
 * questions with the user's answers for each section, and exposes each one as LiveData. Each
 * public getter starts a Firestore snapshot listener only while its data is missing, and that
 * listener posts a fresh value after every remote change. Sections and user sections each use a
 * single registration. Questions and user questions open one listener per section and post a
 * combined map only after every section has reported. onCleared removes all registrations, so no
 * listener outlives the ViewModel.
 */
package com.soldenia.tesdopi.view.course.report

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.QuestionOptionItem
import com.soldenia.tesdopi.model.SectionLesson
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserSectionLesson
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class StudyReportDetailViewModel : BaseViewModel() {
    override val TAG = "STUDY_REPORT_DETAIL_VM"

    override val firestore = FirestoreRepository()

    /**
     * Null until the first snapshot is posted, and set back to null when the listener fails, which
     * lets the next getSection call register a new listener.
     */
    private val sections: MutableLiveData<List<SectionLesson>?> = MutableLiveData()
    /**
     * Keyed by sectionId and holds only user sections whose competency is done or that are marked
     * as a retake.
     */
    private val userSectionsLesson: MutableLiveData<Map<String, UserSectionLesson>?> = MutableLiveData()
    /**
     * Keyed by the section ids from sectionList; it gets its first value only after every
     * section's listener has delivered a snapshot.
     */
    private val questionsMap: MutableLiveData<Map<String, List<TestQuestion>>> = MutableLiveData()
    /**
     * The outer key is the sectionId from each pair, and the inner key is the activityId of each
     * UserTestQuestion.
     */
    private val userQuestionsMap: MutableLiveData<Map<String, Map<String, UserTestQuestion>>> = MutableLiveData()

    /**
     * Assigned on the first fetch; the remove helpers check isInitialized because a ViewModel that
     * never fetched has nothing registered.
     */
    private lateinit var listenerSections        : ListenerRegistration
    private lateinit var listenerUserSections    : ListenerRegistration
    /**
     * Holds one registration per requested section; a non-empty list means a round is already
     * running, even before anything has been posted.
     */
    private val listenerQuestions                = ArrayList<ListenerRegistration>()
    private val listenerUserQuestions            = ArrayList<ListenerRegistration>()

    fun getSection(courseId: String): LiveData<List<SectionLesson>?> {
        Log.d(getTAG(), "VM.getSection")
        // A fetch starts only while no value has been set, and it replaces any earlier
        // registration, so only one listener stays registered.
        if (sections.value == null) { fetchSection(courseId) }
        return sections
    }

    fun getUserSection(userCourseId: String): LiveData<Map<String, UserSectionLesson>?> {
        Log.d(getTAG(), "VM.getUserSection")
        // Like getSection, a failed listen resets the value to null, so a later call fetches
        // again.
        if (userSectionsLesson.value == null) { fetchUserSection(userCourseId) }
        return userSectionsLesson
    }

    fun getQuestions(courseId: String, sectionList: ArrayList<String>): LiveData<Map<String, List<TestQuestion>>> {
        Log.d(getTAG(), "VM.getQuestions")
        // Both checks are needed: the value stays null until every section reports, and the
        // non-empty list stops a second call in that window from opening a duplicate set of
        // listeners. With an empty sectionList no listener is added, so each call re-enters
        // fetchQuestions and still posts nothing.
        if (questionsMap.value == null && listenerQuestions.isEmpty()) { fetchQuestions(courseId, sectionList) }
        return questionsMap
    }

    fun getUserQuestions(userCourseId: String, userSectionIdPairList: ArrayList<Pair<String,String>>): LiveData<Map<String, Map<String, UserTestQuestion>>> {
        Log.d(getTAG(), "VM.getUserQuestions")
        // Uses the same guard as getQuestions; each pair is (sectionId, userSectionId).
        if (userQuestionsMap.value == null && listenerUserQuestions.isEmpty()) { fetchUserQuestions(userCourseId, userSectionIdPairList) }
        return userQuestionsMap
    }

    private fun fetchUserSection(userCourseId: String) {
        Log.d(getTAG(), "VM.fetchUserSection")
        // Drops any earlier registration first so that two listeners never post into
        // userSectionsLesson.
        removeUserSectionListener()
        listenerUserSections = getFirestore()
            .getUserCourseSections(userCourseId)
            .whereEqualTo("type", "LESSON")
            .whereEqualTo("userId", getFirestore().userId())
            .addSnapshotListener(object: EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    // A failure clears the value, so the next getUserSection call fetches again.
                    if (e != null) { Log.w(getTAG(), "Listen failed - fetchUserSection", e); userSectionsLesson.value = null;  return }

                    val list = mutableMapOf<String, UserSectionLesson>()
                    for (doc in snapshot!!) {
                        try {
                            val d = doc.toObject(UserSectionLesson::class.java)
                            d.id = doc.id
                            // Only completed or retake records are kept; if two kept records share
                            // a sectionId, the one later in the snapshot wins, e.g. records X then
                            // Y for section s leave s mapped to Y.
                            if (d.isCompetencyDone) list[d.sectionId] = d
                            else
                                if (d.isRetake) list[d.sectionId] = d
                        } catch (e: RuntimeException) {
                            // A document that fails to map to UserSectionLesson is logged and
                            // skipped rather than failing the whole snapshot.
                            Log.w(getTAG(), "error deserialize user course section: ${doc.id}", )
                            Log.w(getTAG(), "from userCourseId: $userCourseId", )
                            Log.w(getTAG(), "reason: ", e, )
                        }
                    }
                    // Posts the whole map on every snapshot, including an empty map when nothing
                    // matches, which is distinct from the null used for failure.
                    userSectionsLesson.postValue(list)
                }
            })
    }

    private fun fetchSection(courseId: String) {
        Log.d(getTAG(), "VM.fetchSection")
        removeSectionListener()
        // Ordered by rank so the posted list follows lesson order.
        listenerSections = getFirestore()
            .getSections(courseId)
            .whereEqualTo("type", "LESSON")
            .orderBy("rank")
            .addSnapshotListener(object: EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) { Log.w(getTAG(), "Listen failed - fetchUserSectionById!");  Log.w(getTAG(), "from course: $courseId");  Log.w(getTAG(), "reason : ", e);  sections.value = null;  return }

                    val list = ArrayList<SectionLesson>()
                    for (doc in snapshot!!) {
                        try {
                            val d = doc.toObject(SectionLesson::class.java)
                            d.id = doc.id
                            list.add(d)
                        } catch (e: RuntimeException) {
                            Log.w(getTAG(), "error deserialize section : ${doc.id}", )
                            Log.w(getTAG(), "from course: $courseId", )
                            Log.w(getTAG(), "reason : ", e, )
                        }
                    }
                    // An empty list means the course has no lesson sections, while null means the
                    // listen failed.
                    sections.postValue(list)
                }
            })
    }


    private fun fetchUserQuestions(userCourseId: String, userSectionIdPairList: ArrayList<Pair<String,String>>) {
        Log.d(getTAG(), "VM.fetchUserQuestions")
        // Shared by every per-section listener opened in this loop; each listener writes only its
        // own sectionId key.
        val tempUserQuestionMap = mutableMapOf<String, Map<String, UserTestQuestion>>()
        for ((sectionId, userSectionId) in userSectionIdPairList) {
            Log.d(getTAG(), "VM.fetchUserQuestions - section: $userSectionId")
            // Queries by userSectionId but stores results under sectionId, so this map's keys line
            // up with the keys of questionsMap.
            val listen = getFirestore()
                .getUserCourseActivities(userCourseId, userSectionId)
                .whereEqualTo("type", "COMPETENCY")
                .whereEqualTo("version", 0)
                .whereEqualTo("userId", getFirestore().userId())
                .orderBy("rank")
                .addSnapshotListener(object: EventListener<QuerySnapshot> {
                    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        // On error this section is not stored. The round's listeners are removed so
                        // a later getUserQuestions call can register them again.
                        if (e != null) { Log.w(getTAG(), "Listen failed - fetchUserQuestions. reason: ", e); removeUserQuestionsListener(); listenerUserQuestions.clear(); return }

                        val temp = mutableMapOf<String, UserTestQuestion>()
                        for (doc in snapshot!!) {
                            try {
                                val d = doc.toObject(UserTestQuestion::class.java)
                                d.id = doc.id
                                // Keyed by activityId, so a later document with the same
                                // activityId replaces an earlier one.
                                temp[d.activityId] = d
                            } catch (e: RuntimeException) {
                                Log.w(getTAG(), "error deserialize user Test Question : ${doc.id}")
                                Log.w(getTAG(), "from userSectionId : $userSectionId")
                                Log.w(getTAG(), "from userCourseId  : $userCourseId")
                                Log.w(getTAG(), "from sectionId     : $sectionId")
                                Log.w(getTAG(), "from user          : ${getFirestore().userId()}")
                                Log.w(getTAG(), "reason : ", e)
                            }
                        }
                        Log.d(getTAG(), "VM.fetchUserQuestions -  section (done)     : $sectionId")
                        Log.d(getTAG(), "VM.fetchUserQuestions -  userSection (done) : $userSectionId")
                        // Replacing the entry on each snapshot keeps every section's latest
                        // answers.
                        tempUserQuestionMap[sectionId] = temp
                        // The first post happens once every sectionId has a stored entry, and any
                        // later event from any section re-posts the whole map.
                        // publish once every section's listener has reported at least once
                        if (tempUserQuestionMap.keys.containsAll(userSectionIdPairList.map { it.first })) {
                            userQuestionsMap.postValue(tempUserQuestionMap)
                        }
                    }
                })

            // Added right after registration so removeUserQuestionsListener can reach it.
            listenerUserQuestions.add(listen)
        }
    }

    private fun fetchQuestions(courseId: String, sectionList: ArrayList<String>) {
        Log.d(getTAG(), "VM.fetchQuestions")
        val tempQuestionMap = mutableMapOf<String, List<TestQuestion>>()
        // Opens one listener per section; duplicate ids in sectionList open duplicate listeners
        // that write the same key.
        for (section in sectionList) {
            Log.d(getTAG(), "VM.fetchQuestions -  section : $section")
            val listen = getFirestore()
                .getCourseActivities(courseId, section)
                .whereEqualTo("type", "COMPETENCY")
                .orderBy("rank")
                .addSnapshotListener(object: EventListener<QuerySnapshot> {
                    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        // As in the user-question path, an error drops the whole round so
                        // getQuestions can start it again.
                        if (e != null) { Log.w(getTAG(), "Listen failed - fetchQuestions. reason: ", e); removeQuestionsListener(); listenerQuestions.clear(); return }

                        val list = ArrayList<TestQuestion>()
                        for (doc in snapshot!!) {
                            try {
                                val d = doc.toObject(TestQuestion::class.java)
                                d.id  = doc.id
                                // options are rebuilt from the raw document fields
                                val q = doc.get("question") as HashMap<String, Any>
                                val o = q["options"] as ArrayList<HashMap<String, Any>>
                                val r = ArrayList<QuestionOptionItem>()
                                for (item in o) {
                                    val isCorrect = item["isCorrect"] as Boolean
                                    // Firestore returns whole numbers as Long, hence the
                                    // conversion of status to Int; a missing or wrongly typed
                                    // field makes these casts throw, and the catch below leaves
                                    // the whole question out.
                                    val status = (item["status"] as Long).toInt()
                                    val translate = item["translate"] as HashMap<String,HashMap<String,String>>
                                    r.add(QuestionOptionItem(isCorrect, status, translate))
                                }
                                // Replaces whatever option value toObject produced with the list
                                // built above.
                                d.question.option = r
                                list.add(d)
                            } catch (e: RuntimeException) {
                                Log.w(getTAG(), "error deserialize user Test Question : ${doc.id}", )
                                Log.w(getTAG(), "from section: $section", )
                                Log.w(getTAG(), "from course: $courseId", )
                                Log.w(getTAG(), "from user: ${getFirestore().userId()}", )
                                Log.w(getTAG(), "reason : ", e, )
                            }
                        }
                        Log.d(getTAG(), "VM.fetchQuestions -  section (done): $section")
                        tempQuestionMap[section] = list
                        // The first post happens once every section in sectionList has a stored
                        // entry, and every later snapshot re-posts the same map instance.
                        // publish once every section's listener has reported at least once
                        if (tempQuestionMap.keys.containsAll(sectionList)) {
                            questionsMap.postValue(tempQuestionMap)
                        }
                    }
                })

            listenerQuestions.add(listen)
        }
    }

    /**
     * The remove helpers only unregister; the list-based ones leave registrations in their lists,
     * so callers clear the lists when a retry must be allowed.
     */
    private fun removeSectionListener()     { if (::listenerSections.isInitialized)     { listenerSections.remove() } }
    private fun removeUserSectionListener() { if (::listenerUserSections.isInitialized) { listenerUserSections.remove() } }
    private fun removeUserQuestionsListener()     {
        Log.d(getTAG(), "VM.removeUserQuestionsListener")
        if (listenerUserQuestions.isNotEmpty()) {
            for (x in listenerUserQuestions) {
                Log.d(getTAG(), "VM.removeUserQuestionsListener...")
                x.remove()
            }
        }
    }
    private fun removeQuestionsListener()     {
        Log.d(getTAG(), "VM.removeQuestionsListener")
        if (listenerQuestions.isNotEmpty()) {
            for (x in listenerQuestions) {
                Log.d(getTAG(), "VM.removeQuestionsListener...")
                x.remove()
            }
        }
    }

    private fun removeAllListener() {
        Log.d(getTAG(), "VM.removeAllListener")
        removeSectionListener()
        removeUserSectionListener()
        removeQuestionsListener()
        removeUserQuestionsListener()
    }

    /**
     * Removing every registration here stops snapshot callbacks from posting into LiveData after
     * the ViewModel is cleared.
     */
    override fun onCleared() {
        Log.d(getTAG(), "VM.onCleared")
        super.onCleared()
        removeAllListener()
    }
}
