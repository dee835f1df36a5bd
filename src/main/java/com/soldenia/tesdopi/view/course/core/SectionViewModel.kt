/*
 * Exposes Firestore course data to the UI as LiveData: a course's sections in rank order, the
 * user's per-section progress, resource categories, subjects, the course's total mastery, and the
 * user's course id and mastery score. Each getter attaches a snapshot listener. The listener's
 * callback rebuilds a fresh collection from the whole query result and replaces the LiveData
 * value, so observers follow remote changes. A listener error publishes null, or "" and 0 for the
 * id, score and total, instead of throwing. The id from getUserCourseId can be passed to
 * getUserCourseSection, which answers an empty id with an empty map.
 */
package com.soldenia.tesdopi.view.course.core

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.ResourceCategory
import com.soldenia.tesdopi.model.SectionDiagnose
import com.soldenia.tesdopi.model.SectionLesson
import com.soldenia.tesdopi.model.SectionResource
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.UserResourceSection
import com.soldenia.tesdopi.model.UserSectionDiagnose
import com.soldenia.tesdopi.model.UserSectionLesson
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class SectionViewModel : BaseViewModel() {
    override val TAG: String = "SECTION_VIEW_MODEL"
    override val firestore: FirestoreRepository = FirestoreRepository()

    /**
     * Holds a mixed list of SectionDiagnose, SectionLesson and SectionResource objects in rank
     * order, typed as Any, so observers must check each element's class.
     */
    private val sections: MutableLiveData<List<Any>> = MutableLiveData()
    private var sectionsApiCall: ListenerRegistration? = null
    private var userCourseSectionApiCall: ListenerRegistration? = null
    /**
     * Maps each user record's sectionId to its UserSectionDiagnose, UserSectionLesson or
     * UserResourceSection, so progress can be matched to the sections from getSection.
     */
    private val userCourseSection: MutableLiveData<Map<String, Any>> = MutableLiveData()
    private val categoriesMap: MutableLiveData<Map<String, ResourceCategory>> = MutableLiveData()
    private var categoriesMapApiCall: ListenerRegistration? = null
    /**
     * Null means nothing has been published yet; getTotalMastery relies on that to start its
     * listener only once.
     */
    private var totalMastery: MutableLiveData<Int?> = MutableLiveData()
    private var totalMasteryApiCall: ListenerRegistration? = null
    private var masteryScore: MutableLiveData<Int> = MutableLiveData()
    /**
     * Starts null; getUserCourseId sets it to "" before fetching, so repeated calls do not
     * register more listeners. It stays "" when no matching user course exists.
     */
    private var userCourseId: MutableLiveData<String> = MutableLiveData()
    private var userCourseApiCall: ListenerRegistration? = null
    private val subjectMap: MutableLiveData<Map<String, Subject>> = MutableLiveData()
    private var subjectsApiCall: ListenerRegistration? = null

    /**
     * Returns the same LiveData on every call; the list arrives asynchronously with the first
     * snapshot and is replaced on each later one.
     */
    fun getSection(courseId: String): LiveData<List<Any>> {
        Log.w(TAG, "getSection from course: $courseId")
        sectionsApiCall = firestore.getSections(courseId)
            .orderBy("rank")
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed for getSection. reason: ", e)
                    sections.value = null
                    return@addSnapshotListener
                }

                val body: MutableList<Any> = ArrayList()
                // Only LESSON documents advance this counter. For example, ranks DIAGNOSE, LESSON,
                // RESOURCE, LESSON give the two lessons sectionNumber 1 and 2.
                var sectionNumber = 0
                // Firestore passes a non-null snapshot whenever the error is null, so the
                // assertion holds on this path.
                for (doc in value!!) {
                    // A missing field becomes the text "null", which matches no branch below, so
                    // documents without a known type are dropped silently.
                    val type = "${doc["type"]}"
                    when (type) {
                        "DIAGNOSE" -> {
                            // A document that fails to map is logged and skipped, and the rest of
                            // the list is still published.
                            try {
                                body.add(doc.toObject(SectionDiagnose::class.java).also { it.id = doc.id })
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize diagnostic section: " + doc.id)
                                Log.w(TAG, "from course: $courseId")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                        "LESSON" -> {
                            // The counter is incremented before deserialization. A LESSON that
                            // fails to map still uses up a number, so the next lesson's number
                            // skips one.
                            sectionNumber++
                            try {
                                body.add(
                                    doc.toObject(SectionLesson::class.java)
                                        .also {
                                            it.id = doc.id
                                            it.sectionNumber = sectionNumber
                                        }
                                )
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize learn section: " + doc.id)
                                Log.w(TAG, "from course: $courseId")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                        "RESOURCE" -> {
                            try {
                                body.add(doc.toObject(SectionResource::class.java).also { it.id = doc.id })
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize resource section: " + doc.id)
                                Log.w(TAG, "from course: $courseId")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                    }
                }

                // A course starting with a lesson gets a placeholder diagnose section in front
                if (body.isNotEmpty() && body[0] is SectionLesson) body.add(0, SectionDiagnose().also { it.isRealDiagnose = false })

                // Setting value directly works because Firestore delivers snapshot callbacks on
                // the Android main thread by default.
                sections.value = body
            }

        return sections
    }

    fun getUserCourseSection(userCourseId: String): LiveData<Map<String, Any>> {
        Log.d(TAG, "getUserCourseSection")
        // An empty id publishes an empty map at once and runs no query. This is what happens while
        // getUserCourseId still holds its initial "".
        if (userCourseId.isEmpty()) {
            Log.d(TAG, "userCourseId is Empty")
            userCourseSection.value = emptyMap()
        }
        else {
            Log.d(TAG, "userCourseId is not Empty")
            Log.d(TAG, "userCourseId : $userCourseId")
            // Removes the previous registration, so switching to another user course does not
            // leave two listeners writing into the same LiveData.
            if (userCourseSectionApiCall != null) userCourseSectionApiCall?.remove()
            userCourseSectionApiCall = firestore.getUserCourseSections(userCourseId)
                .whereEqualTo("userId", firestore.userId())
                .addSnapshotListener { value, e ->
                    if (e != null) {
                        Log.w(TAG, "Listen failed for getUserCourseSection. reason: ", e)
                        userCourseSection.value = null
                        return@addSnapshotListener
                    }

                    Log.d(TAG, "value's size : ${value?.size()}")
                    val body: MutableMap<String, Any> = mutableMapOf()
                    for (doc in value!!) {
                        Log.d(TAG, "doc's Id : " + doc.id)
                        val type = "${doc["type"]}"
                        when (type) {
                            "DIAGNOSE" -> {
                                try {
                                    val section =
                                        doc.toObject(UserSectionDiagnose::class.java).also { it.id = doc.id }
                                    // Keyed by sectionId rather than the document id. If two
                                    // records share a sectionId, the one later in the snapshot
                                    // replaces the earlier.
                                    body[section.sectionId] = section
                                } catch (e: RuntimeException) {
                                    Log.w(TAG, "error deserialize user diagnostic section: " + doc.id)
                                    Log.w(TAG, "from course: $userCourseId")
                                    Log.w(TAG, "from user: ${firestore.userId()}")
                                    Log.w(TAG, "reason: ", e)
                                }
                            }
                            "LESSON" -> {
                                try {
                                    val section =
                                        doc.toObject(UserSectionLesson::class.java).also { it.id = doc.id }
                                    body[section.sectionId] = section
                                } catch (e: RuntimeException) {
                                    Log.w(TAG, "error deserialize user learn section: " + doc.id)
                                    Log.w(TAG, "from course: $userCourseId")
                                    Log.w(TAG, "from user: ${firestore.userId()}")
                                    Log.w(TAG, "reason: ", e)
                                }
                            }
                            "RESOURCE" -> {
                                try {
                                    val section =
                                        doc.toObject(UserResourceSection::class.java).also { it.id = doc.id }
                                    body[section.sectionId] = section
                                } catch (e: RuntimeException) {
                                    Log.w(TAG, "error deserialize user resource section: " + doc.id)
                                    Log.w(TAG, "from course: $userCourseId")
                                    Log.w(TAG, "from user: ${firestore.userId()}")
                                    Log.w(TAG, "reason: ", e)
                                }
                            }
                        }
                    }
                    userCourseSection.value = body
                }

        }
        return userCourseSection
    }

    fun getSubjectMap(): LiveData<Map<String, Subject>>  {
        Log.d(TAG, "VM.getSubjectMap")
        // The listener starts only while no value exists. After an error publishes null, the next
        // call registers again.
        if (subjectMap.value == null) fetchSubjectMap()
        return subjectMap
    }

    fun getTotalMastery(courseId: String): LiveData<Int?> {
        // Once a value exists, the courseId of later calls is ignored and the first course's total
        // keeps being returned.
        if (totalMastery.value == null) fetchTotalMastery(courseId)
        return totalMastery
    }

    fun getMasteryScore(): LiveData<Int> {
        return masteryScore
    }

    fun getUserCourseId(courseId: String, studentUid: String): LiveData<String> {
        Log.d("SectionActivity123", "getUserCourseId")
        if (userCourseId.value == null) {
            userCourseId.value = ""
            fetchUserCourseById(courseId, studentUid)
        }
        return userCourseId
    }

    private fun fetchUserCourseById(courseId: String, studentUid: String) {
        Log.d("SectionActivity123", "fetchUserCourseById")
        Log.d("SectionActivity123", "courseId: $courseId")
        Log.d("SectionActivity123", "studentUid: $studentUid")
        // An empty studentUid falls back to the signed-in user. The userId filter below still
        // requires the record to belong to the signed-in user.
        val uid = if (studentUid.isEmpty()) firestore.userId() else studentUid
        // limit(1) means the loop below sees at most one document. An empty result leaves
        // userCourseId at "" and masteryScore unchanged.
        userCourseApiCall = firestore.getUserCourses()
            .whereEqualTo("courseId", courseId)
            .whereEqualTo("studentUid", uid)
            .whereEqualTo("userId", firestore.userId())
            .limit(1)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed for fetchUserCourseById. reason: ", e)
                    userCourseId.value = ""
                    masteryScore.value = 0
                    return@addSnapshotListener
                }

                for (doc in value!!) {
                    // postValue hands the update to the main thread, so a caller reading value
                    // right after this callback does not see it yet.
                    userCourseId.postValue(doc.id)
                    // A missing field leaves masteryScore as it was, while a field holding null
                    // publishes 0.
                    if (doc.contains("masteryScore")) masteryScore.postValue(
                        doc.getLong("masteryScore")?.toInt() ?: 0
                    )
                }
            }
    }

    /**
     * Registers a new listener on every call and returns the shared LiveData.
     */
    fun getCategory(): LiveData<Map<String, ResourceCategory>> {
        categoriesMapApiCall = firestore.getCategories()
            .orderBy("rank")
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed for getCategory. reason: ", e)
                    categoriesMap.value = null
                    return@addSnapshotListener
                }

                // mutableMapOf creates a LinkedHashMap, so iterating the published map keeps the
                // rank order from the query.
                val map = mutableMapOf<String, ResourceCategory>()
                for (doc in value!!) {
                    try {
                        val category = doc.toObject(ResourceCategory::class.java).also { it.id = doc.id }
                        // Keyed by document id, so each category appears once.
                        map[category.id] = category
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize category: " + doc.id)
                        Log.w(TAG, "reason: ", e)
                    }
                }

                categoriesMap.value = map
            }

        return categoriesMap
    }

    private fun fetchTotalMastery(courseId: String) {
        // Drops any earlier course listener before attaching one for this courseId.
        if (totalMasteryApiCall != null) totalMasteryApiCall!!.remove()
        totalMasteryApiCall = firestore.getCourseById(courseId).addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed for getTotalMastery. reason: ", e)
                    totalMastery.value = 0
                    return@addSnapshotListener
                }

                // A missing document or missing field publishes 0, so observers cannot tell
                // "absent" from a real zero.
                var c = 0
                if (snapshot != null && snapshot.exists()) {
                    if (snapshot.contains("totalMastery")) c = snapshot.getLong("totalMastery")!!.toInt()
                }
                else Log.d(TAG, "Current data: null")
                totalMastery.value = c
            }
    }
    
    private fun fetchSubjectMap() {
        Log.d(TAG, "VM.fetchSubjectMap")
        // The query has no ordering, so the map's iteration follows whatever order Firestore
        // returns.
        subjectsApiCall = firestore.getSubjects()
            .addSnapshotListener(EventListener<QuerySnapshot> { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    subjectMap.value = null
                    return@EventListener
                }

                // Keyed by document id, which lets sections look up their subject directly.
                val map = mutableMapOf<String, Subject>()
                for (doc in value!!) {
                    try {
                        val subject = doc.toObject(Subject::class.java).also { it.id = doc.id }
                        map[subject.id] = subject
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize subject: " + doc.id + ". reason: ", e)
                    }
                }

                // Replaces the previous map entirely, so subjects deleted remotely disappear for
                // observers.
                subjectMap.value = map
            })
    }

    override fun onCleared() {
        // Detaches the subject listener when the ViewModel is destroyed, so Firestore stops
        // writing into subjectMap.
        subjectsApiCall?.remove()
        super.onCleared()
    }

}
