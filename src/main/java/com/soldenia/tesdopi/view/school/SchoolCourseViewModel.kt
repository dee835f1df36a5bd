/*
 * Loads subjects, courses and the signed-in user's course records from Firestore through live
 * snapshot listeners and merges them into one stream for a course screen. Each source has its own
 * QueryFilter, MutableLiveData and listener registration, and each private getter starts its
 * listener only while its LiveData holds no value. getRequiredCourseData wraps the three LiveData
 * objects in a RequiredCourseData mediator, which emits nothing until all three have delivered a
 * non-null value and then re-emits on each later emission from any source. updateFilterAndData
 * expects the course and user-course listeners to exist already, since it removes them before
 * querying again.
 */
package com.soldenia.tesdopi.view.school

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.CourseGroup
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.SubjectData
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

open class SchoolCourseViewModel : BaseViewModel() {
    private val tag: String = "SCHOOL_COURSE_VM"
    override val TAG: String get() = tag
    override val firestore = FirestoreRepository()

    private val subjectData = MutableLiveData<SubjectData>()
    private val courses = MutableLiveData<List<Course>>()
    private val userCourses = MutableLiveData<Map<String, UserCourse>>()
    /**
     * Assigned by fetchCourse and replaced on each refetch; onCleared checks isInitialized because
     * no course query may have been started.
     */
    private lateinit var listenerCourses: ListenerRegistration
    private lateinit var listenerUserCourses: ListenerRegistration
    private var listenerSubjects: ListenerRegistration? = null

    /**
     * Filters are applied to the base queries only inside the fetch methods, so the setters below
     * take effect on the next fetch, not on a running listener.
     */
    private var subjectFilter = QueryFilter()
    private var courseFilter = QueryFilter()
    private var userCourseFilter = QueryFilter()

    fun setSubjectFilter(filter: QueryFilter) {
        subjectFilter = filter
    }

    fun setCourseFilter(filter: QueryFilter) {
        courseFilter = filter
    }

    fun setUserCourseFilter(filter: QueryFilter) {
        userCourseFilter = filter
    }

    /**
     * Removes every registration that was made so Firestore stops delivering snapshots into this
     * ViewModel once it is discarded.
     */
    override fun onCleared() {
        listenerSubjects?.remove()
        if (::listenerCourses.isInitialized) listenerCourses.remove()
        if (::listenerUserCourses.isInitialized) listenerUserCourses.remove()
        super.onCleared()
    }

    /**
     * Old registrations are removed first so the replaced queries stop writing into courses and
     * userCourses. Those LiveData keep their last values until the new snapshots arrive, so an
     * existing RequiredCourseData keeps observing them without resubscribing. The subject listener
     * is left running.
     */
    fun updateFilterAndData(courseFilter: QueryFilter, userCourseFilter: QueryFilter) {
        Log.d(TAG, "VM.updateFilterAndData")
        listenerUserCourses.remove()
        listenerCourses.remove()
        setCourseFilter(courseFilter)
        setUserCourseFilter(userCourseFilter)
        fetchCourse()
        fetchUserCourse()
    }

    /**
     * A listener is attached only while the value is null; after a listen error the value is set
     * back to null, so a later call starts a fresh listener.
     */
    private fun getSubjectMap(): LiveData<SubjectData> {
        Log.d(TAG, "VM.getSubjectMap")
        if (subjectData.value == null) {
            fetchSubjectData()
        }
        return subjectData
    }

    private fun getCourse(): LiveData<List<Course>> {
        Log.d(TAG, "VM.getCourse")
        if (courses.value == null) {
            fetchCourse()
        }
        return courses
    }

    private fun getUserCourse(): LiveData<Map<String, UserCourse>> {
        Log.d(TAG, "VM.getUserCourse")
        if (userCourses.value == null) {
            fetchUserCourse()
        }
        return userCourses
    }

    /**
     * Each call builds a new mediator, but the three LiveData sources are shared, so every
     * mediator sees the same data.
     */
    fun getRequiredCourseData(): RequiredCourseData {
        Log.d(TAG, "VM.getRequiredCourseData")
        return RequiredCourseData(getSubjectMap(), getCourse(), getUserCourse())
    }

    /**
     * Inner so that prepareData can call the outer, overridable prepareCourseGroupData. The Triple
     * carries the subject data, the grouped list and the user-course map.
     */
    inner class RequiredCourseData(
        ldSubject: LiveData<SubjectData>,
        ldCourses: LiveData<List<Course>>,
        ldUserCourses: LiveData<Map<String, UserCourse>>
    ) : MediatorLiveData<Triple<SubjectData, List<Any>, Map<String, UserCourse>>>() {
        private val tag: String = "SCHOOL_COURSE_VM"
        val TAG: String get() = tag

        var subjects = SubjectData()
        var listCourse = emptyList<Course>()
        var mapUserCourse = emptyMap<String, UserCourse>()

        /**
         * Each flag records that its source has delivered a non-null value at least once; none is
         * reset, so after a later null the last good value stays in use.
         */
        var hasQuerySubjects = false
        var hasQueryCourse = false
        var hasQueryUserCourse = false

        init {
            Log.d(TAG, "init RequiredCourseData")

            // A null emission is not stored, but once all flags are true it still triggers
            // prepareData with the cached values. If courses arrive first, nothing is emitted
            // until subjects and user courses have also arrived.
            addSource(ldSubject) {
                Log.d(TAG, "addSource ldSubject")
                if (it != null) {
                    Log.d(TAG, "hasQuerySubjects: true")
                    subjects = it
                    hasQuerySubjects = true
                }
                if (hasQueryAll()) prepareData()
            }

            addSource(ldCourses) { it ->
                Log.d(TAG, "addSource ldCourses")
                if (it != null) {
                    Log.d(TAG, "hasQueryCourse: true")
                    listCourse = it
                    hasQueryCourse = true
                }
                if (hasQueryAll()) prepareData()
            }

            addSource(ldUserCourses) {
                Log.d(TAG, "addSource ldUserCourses")
                if (it != null) {
                    Log.d(TAG, "hasQueryUserCourse: true")
                    mapUserCourse = it
                    hasQueryUserCourse = true
                }
                if (hasQueryAll()) prepareData()
            }
        }

        fun hasQueryAll(): Boolean {
            return hasQuerySubjects && hasQueryCourse && hasQueryUserCourse
        }

        fun prepareData() {
            val result = prepareCourseGroupData(subjects, listCourse, mapUserCourse)

            this.value = Triple(
                subjects,
                result,
                mapUserCourse)
        }
    }

    /**
     * Courses are grouped by subjectId and the groups are ordered by subjectList. For courses
     * A(s1), B(s2), C(s1) and subjects [s2, s3, s1] the result is [CourseGroup(s2, [B]),
     * CourseGroup(s1, [A, C])]. s3 is skipped because it has no courses, and courses whose subject
     * is not in subjectList are dropped.
     */
    protected open fun prepareCourseGroupData(
        subjects: SubjectData,
        listCourse: List<Course>,
        mapUserCourse: Map<String, UserCourse>
    ): List<Any> {
        Log.d(TAG, "prepareData")

        // group courses by subject id
        val temp = LinkedHashMap<String, ArrayList<Course>>()
        for (course in listCourse) {
            // The first course of a subject creates its list; later ones append, which keeps
            // listCourse order within a group.
            if (temp[course.subjectId].isNullOrEmpty()) {
                val x = ArrayList<Course>()
                x.add(course)
                temp[course.subjectId] = x
            } else {
                temp[course.subjectId]?.add(course)
            }
        }

        val result = ArrayList<Any>()

        for (subject in subjects.subjectList) {
            if (!temp[subject.id].isNullOrEmpty()) {
                // getValue cannot fail here because the check above found a non-empty list for
                // this id.
                result.add(CourseGroup(subject.id, temp.getValue(subject.id)))
            }
        }

        return result
    }

    private fun fetchSubjectData() {
        Log.d(TAG, "VM.fetchSubjectMap")

        val base = firestore.getSubjects()

        // The listener fires for the first result and on every change, and each event rebuilds the
        // whole subject list and map.
        listenerSubjects = subjectFilter.setFilter(base)
            .addSnapshotListener(object : EventListener<QuerySnapshot?> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        subjectData.setValue(null)
                        return
                    }
                    val subjectList = ArrayList<Subject>()
                    val subjectMap = LinkedHashMap<String, Subject>()
                    // Documents that fail to deserialize are logged and skipped, so one bad
                    // document does not discard the whole snapshot.
                    for (document in snapshot!!) {
                        try {
                            val subject = document.toObject(Subject::class.java)
                            // The id comes from the document id rather than from the stored
                            // fields, and it keys subjectMap.
                            subject.id = document.id
                            subjectList.add(subject)
                            subjectMap.put(subject.id, subject)
                        } catch (error: RuntimeException) {
                            Log.w(TAG, "error deserialize subject: " + document.id)
                            Log.w(TAG, "reason: ", error)
                        }
                    }
                    val data = SubjectData(subjectList, subjectMap)
                    subjectData.postValue(data)
                }
            })
    }

    private fun fetchCourse() {
        Log.d(TAG, "VM.fetchCourse")

        val base = firestore.getCourses()

        listenerCourses = courseFilter.setFilter(base)
            .addSnapshotListener(object : EventListener<QuerySnapshot?> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        courses.value = null
                        return
                    }
                    val courseList = ArrayList<Course>()
                    for (document in snapshot!!) {
                        try {
                            val course = document.toObject(Course::class.java)
                            courseList.add(course)
                            Log.d(TAG, "course's ID: " + course.id)
                            Log.d(TAG, "courselist's size: " + courseList.size)
                        } catch (error: RuntimeException) {
                            Log.w(TAG, "error deserialize course: " + document.id)
                            Log.w(TAG, "reason: ", error)
                        }
                    }
                    // An empty list is posted too, and because it is non-null the mediator counts
                    // it as delivered.
                    courses.postValue(courseList)
                }
            })
    }

    private fun fetchUserCourse() {
        Log.d(TAG, "VM.fetchUserCourse")

        val base = firestore.getUserCourses()

        // The userId condition is added after the custom filter, so results are limited to the
        // current user whatever userCourseFilter contains.
        listenerUserCourses = userCourseFilter.setFilter(base)
            .whereEqualTo("userId", firestore.userId())
            .addSnapshotListener(object : EventListener<QuerySnapshot?> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        userCourses.value = null
                        return
                    }

                    val userCourseMap = LinkedHashMap<String, UserCourse>()

                    for (document in snapshot!!) {
                        try {
                            val course = document.toObject(UserCourse::class.java)
                            course.id = document.id
                            // Records are keyed by courseId, so when two records share a courseId
                            // the later one in the snapshot replaces the earlier.
                            userCourseMap.put(course.courseId, course)
                        } catch (error: RuntimeException) {
                            Log.w(TAG, "error deserialize user course: " + document.id)
                            Log.w(TAG, "reason: ", error)
                        }
                    }

                    userCourses.postValue(userCourseMap)
                }
            })
    }
}
