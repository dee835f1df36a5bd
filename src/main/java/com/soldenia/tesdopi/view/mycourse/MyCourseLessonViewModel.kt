/*
 * Keeps live Firestore listeners for the user's recent home cards, the subjects, the courses and
 * the user's course records, and holds each result in its own MutableLiveData. getRecentCourse and
 * getRequiredCourseData start these listeners lazily, only when the matching LiveData has no value
 * yet. RequiredCourseData merges subjects, courses and user courses, and emits only once all three
 * have arrived. The update*FilterAndData methods remove a listener, swap in a new QueryFilter and
 * register the listener again. The listener fields are lateinit, so the update methods and
 * clearAllListener need the matching fetch to have run first, and updateCourseFilterAndData also
 * needs getRequiredCourseData to have been called.
 */
package com.soldenia.tesdopi.view.mycourse

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.CourseGroupBySubject
import com.soldenia.tesdopi.model.HomeCard
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class MyCourseLessonViewModel : BaseViewModel() {
    override val TAG = "MC_LESSON_VM"

    override val firestore = FirestoreRepository()

    /**
     * Set to true by getRecentCourse and back to false by clearAllListener, and it decides whether
     * clearAllListener removes anything; callers can also set it directly.
     */
    private var hasStartedListen = false
    private lateinit var listenerRecentCourses: ListenerRegistration
    private lateinit var listenerCourses: ListenerRegistration
    private lateinit var listenerUserCourses: ListenerRegistration
    /**
     * Nullable and removed only in onCleared, so the subject listener outlives clearAllListener
     * and filter updates.
     */
    private var listenerSubjects: ListenerRegistration? = null

    private val subjectMap = MutableLiveData<Map<String, Subject>>()
    private val courses = MutableLiveData<List<Course>>()
    private val userCourses = MutableLiveData<Map<String, UserCourse>>()
    private val recentCourse = MutableLiveData<List<HomeCard>>()
    /**
     * Each filter is applied through setFilter to its base query only when the listener is
     * registered, so a new filter has no effect until the matching fetch runs again.
     */
    private var courseFilter = QueryFilter()
    private var userCourseFilter = QueryFilter()
    private var recentCourseFilter = QueryFilter()
    /**
     * Replaced on every getRequiredCourseData call; updateCourseFilterAndData calls resetQuery on
     * whichever instance was built last.
     */
    private lateinit var requiredCourseData: RequiredCourseData

    init {
        Log.d(TAG, "MyCourseLessonViewModel.init")
    }

    fun getHasStartedListen() = hasStartedListen
    fun setHasStartedListen(hasStarted: Boolean) {
        hasStartedListen = hasStarted
    }

    fun setRecentCourseFilter(filter: QueryFilter) {
        recentCourseFilter = filter
    }

    fun setCourseFilter(filter: QueryFilter) {
        courseFilter = filter
    }

    fun setUserCourseFilter(filter: QueryFilter) {
        userCourseFilter = filter
    }

    fun updateRecentCourseFilterAndData(filter: QueryFilter) {
        Log.d(TAG, "VM.updateRecentCourseFilterAndData")
        // The old registration is removed before fetchRecentCourse overwrites the field; otherwise
        // it would keep posting results from the old filter into recentCourse.
        listenerRecentCourses.remove()
        setRecentCourseFilter(filter)
        fetchRecentCourse()
    }

    fun updateCourseFilterAndData(filter: QueryFilter) {
        Log.d(TAG, "VM.updateCourseFilterAndData")
        listenerCourses.remove()
        listenerUserCourses.remove()
        // Clears the course and user-course flags so the mediator waits for both new query results
        // instead of merging a new course list with stale user courses; subjects keep their flag
        // because their listener is left in place.
        requiredCourseData.resetQuery()
        setCourseFilter(filter)
        fetchCourse()
        fetchUserCourse()
    }

    fun updateUserCourseFilterAndData(filter: QueryFilter) {
        Log.d(TAG, "VM.updateUserCourseFilterAndData")
        // Only fetchUserCourse reads userCourseFilter; the recent-course listener is registered
        // again with its unchanged recentCourseFilter.
        listenerRecentCourses.remove()
        listenerUserCourses.remove()
        setUserCourseFilter(filter)
        fetchRecentCourse()
        fetchUserCourse()
    }

    fun clearAllListener() {
        Log.d(TAG, "VM.clearAllListener")
        if (hasStartedListen) {
            listenerRecentCourses.remove()
            listenerCourses.remove()
            listenerUserCourses.remove()
            hasStartedListen = false
        }
    }

    fun getRecentCourse(): LiveData<List<HomeCard>> {
        Log.d(TAG, "VM.getRecentCourse")
        hasStartedListen = true
        // Only the first call registers a listener, and later calls return the same LiveData; if
        // an error has set the value to null, the next call registers a new listener.
        if (recentCourse.value == null) {
            fetchRecentCourse()
        }
        return recentCourse
    }

    private fun getSubjectMap(): LiveData<Map<String, Subject>> {
        Log.d(TAG, "VM.getSubjectMap")
        if (subjectMap.value==null) {fetchSubjectMap()}
        return subjectMap
    }

    private fun getCourse(): LiveData<List<Course>> {
        Log.d(TAG, "VM.getCourse")
        if (courses.value==null) {fetchCourse()}
        return courses
    }

    private fun getUserCourse(): LiveData<Map<String, UserCourse>> {
        Log.d(TAG, "VM.getUserCourse")
        if (userCourses.value==null) {fetchUserCourse()}
        return userCourses
    }

    fun getRequiredCourseData(): RequiredCourseData {
        Log.d(TAG, "VM.getRequiredCourseData")
        // Each call builds a new mediator, but it wraps the shared LiveData fields, so data that
        // has already loaded is not fetched again.
        requiredCourseData = RequiredCourseData(getSubjectMap(), getCourse(), getUserCourse()); return requiredCourseData
    }

    private fun fetchRecentCourse() {
        Log.d(TAG, "VM.fetchRecentCourse")
        // The query keeps at most five of the current user's home cards, and the sort by created
        // happens on the client after they arrive.
        listenerRecentCourses = recentCourseFilter.setFilter(firestore.getUserHomes().limit(5))
            .whereEqualTo("userId", firestore.userId())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?, e: FirebaseFirestoreException?)
                {
                    if (e != null) {
                        Log.w(TAG, "Listen failed - fetchRecentCourse's. ", e)
                        // Setting value directly relies on Firestore delivering snapshot callbacks
                        // on the main thread by default; the null value lets getRecentCourse fetch
                        // again later.
                        recentCourse.value = null
                        return
                    }

                    val responseMap = ArrayList<HomeCard>()
                    // When e is null, Firestore passes a non-null snapshot, which is what makes
                    // the !! hold.
                    for (m in snapshot!!) {
                        // A document that fails to deserialize is logged and skipped, while the
                        // other cards are still posted.
                        try {
                            m.toObject(HomeCard::class.java).apply {
                                id = m.id
                            }.also { responseMap.add(it) }
                        } catch (e: RuntimeException) {
                            Log.w(TAG,"error deserialize home cards: ${m.id}")
                            Log.w(TAG,"from user: ${firestore.userId()}")
                            Log.w(TAG, "reason: ",e)
                        }
                    }
                    // Newest first, for example created values 3, 9, 5 become 9, 5, 3; lists with
                    // zero or one card are left as they are.
                    if (responseMap.size > 1) {
                        responseMap.sortByDescending {
                            it.created
                        }
                    }

                    recentCourse.postValue(responseMap)
                }
            })
    }

    private fun fetchSubjectMap() {
        Log.d(TAG, "VM.fetchSubjectMap")
        val query = firestore.getSubjects()
        listenerSubjects = query.addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    // RequiredCourseData ignores null values, so an error keeps the previous
                    // subjects and the subjects flag.
                    subjectMap.value = null
                    return
                }

                val list = mutableMapOf<String, Subject>()
                for (d in snapshot!!) {
                    try {
                        d.toObject(Subject::class.java).apply {
                            // The document id is copied into the Subject before it is used as the
                            // map key, which RequiredCourseData relies on when it looks subjects
                            // up by course.subjectId.
                            id = d.id
                        }.also { list[it.id] = it }
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize subject: ${d.id}")
                        Log.w(TAG, "reason: ",e)
                    }
                }
                subjectMap.postValue(list)
            }
        })
    }

    private fun fetchCourse() {
        Log.d(TAG, "VM.fetchCourse")
        listenerCourses = courseFilter.setFilter(firestore.getCourses())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        courses.value = null
                        return
                    }

                    val list = ArrayList<Course>()
                    for (d in snapshot!!) {
                        try {
                            // Unlike the other fetches, this one does not copy the document id
                            // into the object, so it.id is whatever the stored fields hold.
                            d.toObject(Course::class.java).also {
                                Log.d("SchoolFragment", "course's ID: ${it.id}")
                                list.add(it)
                            }
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize course: ${d.id}")
                            Log.w(TAG, "reason: ",e)
                        }
                    }
                    courses.postValue(list)
                }
            })
    }

    private fun fetchUserCourse() {
        Log.d(TAG, "VM.fetchUserCourse")
        val query = userCourseFilter.setFilter(firestore.getUserCourses())
            .whereEqualTo("userId", firestore.userId())
        listenerUserCourses = query.addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(
                snapshot: QuerySnapshot?, e: FirebaseFirestoreException?
            ) {
                if (e != null) {
                    Log.w(TAG, "Listen failed - fetchUserCourse. ", e)
                    userCourses.value = null
                    return
                }

                val responseList = mutableMapOf<String, UserCourse>()
                for (m in snapshot!!) {
                    try {
                        m.toObject(UserCourse::class.java).apply {
                            id = m.id
                        }.also { responseList[it.courseId] = it }
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize user course: ${m.id}")
                        Log.w(TAG, "reason: ",e)
                    }
                }
                userCourses.postValue(responseList)
            }
        })
    }

    /**
     * Emits a pair: the courses grouped by subject, and the user-course map keyed by courseId.
     */
    class RequiredCourseData(
        ldSubject: LiveData<Map<String, Subject>>,
        ldCourses: LiveData<List<Course>>,
        ldUserCourses: LiveData<Map<String, UserCourse>>
    ) : MediatorLiveData<Pair<List<CourseGroupBySubject>, Map<String, UserCourse>>>()
    {
        val TAG = "MC_LESSON_VM"
        private var mapSubject = mapOf<String, Subject>()
        private var listCourse = listOf<Course>()
        private var mapUserCourse = mapOf<String, UserCourse>()
        /**
         * Each flag turns true only once its source delivers a non-null value, and hasQueryAll
         * needs all three before anything is emitted.
         */
        private var hasQuerySubjects = false
        private var hasQueryCourse = false
        private var hasQueryUserCourse = false

        init {
            Log.d(TAG, "init RequiredCourseData")
            hasQuerySubjects = false
            hasQueryCourse = false
            hasQueryUserCourse = false

            // A null value from a source is ignored, keeping the last data and flag; every
            // non-null update after that rebuilds the whole result.
            addSource(ldSubject) {
                Log.d(TAG, "addSource ldSubject")
                if (it != null) { Log.d(TAG, "hasQuerySubjects: true");mapSubject = it;hasQuerySubjects = true}
                if(hasQueryAll()) {
                    prepareData()
                }
            }

            addSource(ldCourses) {
                Log.d(TAG, "addSource ldCourses")
                if (it != null) { Log.d(TAG, "hasQueryCourse: true");listCourse = it;hasQueryCourse = true}
                if(hasQueryAll()) {
                    prepareData()
                }
            }

            addSource(ldUserCourses) {
                Log.d(TAG, "addSource ldUserCourses")
                if (it != null) { Log.d(TAG, "hasQueryUserCourse: true"); mapUserCourse = it; hasQueryUserCourse = true}
                if(hasQueryAll()) {
                    prepareData()
                }
            }
        }

        /**
         * The subjects flag stays set, so after a filter change the next emission waits only for
         * courses and user courses.
         */
        fun resetQuery() {
            hasQueryCourse = false
            hasQueryUserCourse = false
        }

        private fun hasQueryAll() = hasQuerySubjects && hasQueryCourse && hasQueryUserCourse

        private fun prepareData() {
            // Assigning value needs the main thread, which holds here because MediatorLiveData
            // runs its source callbacks there.
            value = Pair(prepareCourseGroupData(mapSubject, listCourse, mapUserCourse),mapUserCourse)
        }

        private fun prepareCourseGroupData(
            subjectMap: Map<String, Subject>,
            listCourse: List<Course>,
            userCourse: Map<String, UserCourse>
        ): List<CourseGroupBySubject> {
            Log.d(TAG, "prepareData")
            // Courses matching this are appended after the other courses of their subject
            val filter: (Course) -> Boolean = { false }
            val result = ArrayList<CourseGroupBySubject>()
            val tempMap = mutableMapOf<String, ArrayList<Course>>()
            val tempIndexMap = hashMapOf<String, Int>()

            // Groups form in order of first appearance; for example, courses A(s1), B(s2), C(s1)
            // give s1:[A, C] and s2:[B]. A course whose subjectId is missing from subjectMap is
            // dropped, and so is every later course of that subject, because no index is stored
            // for it.
            for (course in listCourse) {
                if (tempIndexMap.contains(course.subjectId)) {
                    if (filter(course)) {
                        tempMap[course.subjectId]?.add(course)
                    } else {
                        result[tempIndexMap[course.subjectId]!!].courseList.add(course)
                    }
                } else {
                    val courses = ArrayList<Course>()
                    val coursesUserCourse = ArrayList<Course>()
                    if (filter(course)) {
                        coursesUserCourse.add(course)
                    } else {
                        courses.add(course)
                    }
                    subjectMap[course.subjectId]?.let {
                        // A group takes the schoolId of the first course seen for that subject.
                        result.add(CourseGroupBySubject(course.schoolId, it, courses))
                        tempMap[course.subjectId] = coursesUserCourse
                        // Uses the subject's own id, which matches course.subjectId because
                        // fetchSubjectMap keys each subject by its document id.
                        tempIndexMap[it.id] = result.size - 1
                    }
                }
            }
            // Courses held back in tempMap are added after the others in their subject's group.
            result.forEach {
                tempMap[it.subject.id]?.forEach { course -> it.courseList.add(course) }
            }

            if (result.size > 1) {
                // sortBy is stable, so groups with equal rank keep their first-appearance order;
                // for example, ranks 2, 1, 2 for s1, s2, s3 give s2, s1, s3.
                result.sortBy {
                    it.subject.rank
                }
            }
            return result
        }
    }

    fun getLevel(): String? {
        // Reads the "levelId" entry of the current course filter, so it reflects the last filter
        // set, even before any fetch has run with it.
        return courseFilter.getString("levelId")
    }

    override fun onCleared() {
        super.onCleared()
        // The subject listener is removed only here, when the ViewModel is destroyed.
        listenerSubjects?.remove()
        Log.d(TAG, "MyCourseLessonViewModel.onCleared")
    }
}
