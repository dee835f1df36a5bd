/*
 * Keeps live Firestore listeners for courses, the current user's courses, levels, one diagnose
 * section per course and one diagnose record per user course, and exposes their results as
 * LiveData. Data flows in two chains: fetchCourses fills courses, which fetchDiagnoseCourses then
 * reads to open one listener per course; fetchUserCourses fills userCourseMap, which
 * fetchUserDiagnoses reads in the same way. Each of the two nested MediatorLiveData classes waits
 * until both its source and the level map have delivered a non-null value, then builds a grouped
 * result. Because the second step of each chain reads the first step's current value, the first
 * step's data must have arrived before getRequiredDiagnoseCourseData or
 * getRequiredUserDiagnoseData is called. Filters are read only when a fetch runs, so they must be
 * set before the fetch they should affect.
 */
package com.soldenia.tesdopi.view.diagnose

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.soldenia.tesdopi.model.DiagnoseCourse
import com.soldenia.tesdopi.model.DiagnoseCourseGroup
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SectionDiagnose
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.model.UserSectionDiagnose
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration

class DiagnoseCourseViewModel : ViewModel() {

    val TAG = "DIAGNOSTIC_COURSE_VM"

    private val firestore = FirestoreRepository()

    /**
     * Set to the number of courses that deserialized in the latest snapshot; getTotalCourses
     * treats a null value as "no listener attached yet".
     */
    private val totalCourses = MutableLiveData<Int>()

    private val totalUserCourses = MutableLiveData<Int>()

    private val courses = MutableLiveData<List<DiagnoseCourse>?>()
    /**
     * Maps a course id to its position in the list last built by the course listener; it is
     * cleared and refilled in that listener before the new list is posted.
     */
    private val courseIndexMap = mutableMapOf<String, Int>()
    /**
     * Keyed by the UserCourse's courseId, not by its document id, so two user-course documents
     * with the same courseId keep only the later one.
     */
    private val userCourseMap = MutableLiveData<Map<String, UserCourse>?>()

    /**
     * Holds only the courses whose section query found a section; its index map is rebuilt after
     * every change because removals shift positions.
     */
    private val diagnoseCourses = MutableLiveData<List<DiagnoseCourse>?>()
    private val diagnoseCoursesIndexMap = mutableMapOf<String, Int>()

    /**
     * A flat list with at most one UserSectionDiagnose per user course; grouping by level and
     * course happens in RequiredUserDiagnoseData.
     */
    private val userDiagnoseMap = MutableLiveData<List<UserSectionDiagnose>>()

    /**
     * Keyed by the level's document id, which is also copied into Level.id.
     */
    private val levelMap = MutableLiveData<Map<String, Level>?>()

    private var listenerCourses: ListenerRegistration? = null
    private var listenerUserCourses: ListenerRegistration? = null
    /**
     * One registration per course with a non-empty id, added by fetchDiagnoseCourses and removed
     * by removeListenerDiagnoseCourses.
     */
    private val listenerDiagnoseCourses = ArrayList<ListenerRegistration>()
    private val listenerUserDiagnoses = ArrayList<ListenerRegistration>()
    private var listenerLevelMap: ListenerRegistration? = null

    private var requireCourseData: RequiredDiagnoseCourseData? = null
    /**
     * Kept so that getUserSectionById and checkIfOldUserSection can read the latest grouped value
     * of the most recently created mediator.
     */
    private var requireUserDiagnoseData: RequiredUserDiagnoseData? = null


    /**
     * Each filter is applied to its base query through setFilter when the matching fetch runs;
     * changing it later has no effect on a listener that is already attached until that fetch runs
     * again.
     */
    private var levelFilter = QueryFilter()
    private var courseFilter = QueryFilter()
    private var sectionFilter = QueryFilter()
    private var userCourseFilter = QueryFilter()
    private var userSectionFilter = QueryFilter()

    fun setLevelFilter(filter: QueryFilter) {
        levelFilter = filter
    }

    fun setCourseFilter(filter: QueryFilter) {
        courseFilter = filter
    }

    fun setSectionFilter(filter: QueryFilter) {
        sectionFilter = filter
    }

    fun setUserCourseFilter(filter: QueryFilter) {
        userCourseFilter = filter
    }

    fun setUserSectionFilter(filter: QueryFilter) {
        userSectionFilter = filter
    }

    /**
     * Because totalCourses is posted asynchronously, calls made before the first snapshot each run
     * fetchCourses; each run first removes the previous registration, so only one course listener
     * stays active.
     */
    fun getTotalCourses(): LiveData<Int> {

        Log.d(TAG, "VM.getTotalCourses")

        if (totalCourses.value == null) {
            fetchCourses()
        }

        return totalCourses
    }

    /**
     * Unlike getTotalCourses, this reattaches the user-course listener on every call.
     */
    fun getTotalUserCourses(): LiveData<Int> {

        Log.d(TAG, "VM.getTotalUserCourses")

        fetchUserCourses()

        return totalUserCourses
    }

    /**
     * Builds a new mediator on each call and re-runs fetchDiagnoseCourses against the courses
     * value current at that moment; if courses is still null or empty, no section listener is
     * opened, diagnoseCourses is never posted and the mediator never emits.
     */
    fun getRequiredDiagnoseCourseData(): RequiredDiagnoseCourseData {

        Log.d(TAG, "VM.getRequiredDiagnoseCourseData")

        val ldCourses = getDiagnoseCourses()
        val ldLevels = getLevelMap()

        val requiredData = RequiredDiagnoseCourseData(ldCourses, ldLevels)

        requireCourseData = requiredData

        return requiredData
    }

    /**
     * Same pattern as getRequiredDiagnoseCourseData: it depends on userCourseMap already holding
     * data, or no per-user-course listener is opened.
     */
    fun getRequiredUserDiagnoseData(): RequiredUserDiagnoseData {

        Log.d(TAG, "VM.getRequiredUserDiagnoseData")

        val ldUserDiagnoseList = getUserDiagnoses()
        val ldLevels = getLevelMap()

        val requiredData = RequiredUserDiagnoseData(ldUserDiagnoseList, ldLevels)

        requireUserDiagnoseData = requiredData

        return requiredData
    }

    /**
     * Returns null both for an unknown id (index sentinel -1) and when courses has no value yet.
     */
    fun getCourseById(courseId: String): DiagnoseCourse? {

        val courseIndex = courseIndexMap[courseId] ?: -1

        return if (courseIndex != -1) {
            courses.value?.get(courseIndex)
        } else {
            null
        }
    }

    /**
     * The argument is a course id; the lookup goes through diagnoseCoursesIndexMap, so only
     * courses that have a diagnose section return a result.
     */
    fun getSectionById(courseId: String): SectionDiagnose? {

        val courseIndex = diagnoseCoursesIndexMap[courseId] ?: -1

        return if (courseIndex != -1) {
            diagnoseCourses.value?.get(courseIndex)?.section
        } else {
            null
        }
    }

    /**
     * Looks up by course id because userCourseMap is keyed by UserCourse.courseId.
     */
    fun getUserCourseById(courseId: String): UserCourse? {
        return userCourseMap.value?.get(courseId)
    }

    /**
     * Reads the last grouped value, where the outer key is the level id and the inner key is the
     * course id; it stays null until the mediator has emitted once.
     */
    fun getUserSectionById(levelId: String, courseId: String): UserSectionDiagnose? {
        return if (requireUserDiagnoseData != null) {
            requireUserDiagnoseData?.value?.get(levelId)
                ?.get(courseId)
        } else {
            null
        }
    }

    /**
     * False before the first user-course snapshot has been posted, as well as after a listener
     * error has posted null.
     */
    fun checkIfOldUserCourse(courseId: String): Boolean {
        Log.d(TAG, "VM.checkIfOldUserCourse : " + (userCourseMap.value?.containsKey(courseId) ?: false))

        return userCourseMap.value?.containsKey(courseId) ?: false
    }

    /**
     * Same lookup shape as getUserSectionById; false whenever the grouped value is missing.
     */
    fun checkIfOldUserSection(levelId: String, courseId: String): Boolean {
        return if (requireUserDiagnoseData != null) {
            requireUserDiagnoseData?.value?.get(levelId)?.containsKey(courseId) ?: false
        } else {
            false
        }
    }

    /**
     * Only detaches registrations; LiveData values and the fields that hold registrations are left
     * as they are, so getters keep returning the last results, and getTotalCourses and getLevelMap
     * will not reattach while their values are non-null.
     */
    fun removeAllListener() {

        Log.d(TAG, "VM.removeAllListener")

        removeListenerUserDiagnoses()
        removeListenerUserCourses()
        removeListenerDiagnoseCourses()
        removeListenerCourses()
        listenerLevelMap?.remove()
    }

    private fun removeListenerCourses() {

        Log.d(TAG, "VM.removeListenerCourses")

        listenerCourses?.let {

            Log.d(TAG, "VM.removeListenerCourses...")

            it.remove()
        }
    }

    private fun removeListenerUserCourses() {

        Log.d(TAG, "VM.removeListenerUserCourses")

        listenerUserCourses?.let {

            Log.d(TAG, "VM.removeListenerUserCourses...")

            it.remove()
        }
    }

    private fun removeListenerUserDiagnoses() {

        Log.d(TAG, "VM.removeListenerUserDiagnoses")

        if (listenerUserDiagnoses.isNotEmpty()) {
            for (listener in listenerUserDiagnoses) {

                Log.d(TAG, "VM.removeListenerUserDiagnoses...")

                listener.remove()
            }
        }
    }

    private fun removeListenerDiagnoseCourses() {

        Log.d(TAG, "VM.removeListenerDiagnoseCourses")

        if (listenerDiagnoseCourses.isNotEmpty()) {
            for (listener in listenerDiagnoseCourses) {

                Log.d(TAG, "VM.removeDiagnoseCoursesListener...")

                listener.remove()
            }
        }
    }

    /**
     * Every call re-runs fetchDiagnoseCourses, which replaces all per-course section listeners.
     */
    private fun getDiagnoseCourses(): LiveData<List<DiagnoseCourse>?> {

        Log.d(TAG, "VM.getDiagnoseCourses")

        fetchDiagnoseCourses()

        return diagnoseCourses
    }

    private fun getUserDiagnoses(): LiveData<List<UserSectionDiagnose>> {

        Log.d(TAG, "VM.getUserDiagnoses")

        fetchUserDiagnoses()

        return userDiagnoseMap
    }

    /**
     * Fetches only while levelMap has no value; a listener error sets it to null, so the next call
     * attaches a new listener.
     */
    private fun getLevelMap(): LiveData<Map<String, Level>?> {

        Log.d(TAG, "VM.getLevelMap")

        if (levelMap.value == null) {
            fetchLevelMap()
        }

        return levelMap
    }

    /**
     * On error the course list becomes null but totalCourses keeps its old count. Documents that
     * fail to deserialize are skipped and get no index: for documents A, B (bad), C, the map
     * becomes A→0, C→1. The course id comes from the deserialized object, not from doc.id.
     */
    private fun fetchCourses() {

        Log.d(TAG, "VM.fetchCourses")

        removeListenerCourses()

        listenerCourses = courseFilter.setFilter(firestore.getCourses())
                .addSnapshotListener { value, error ->
                    if (error != null) {

                        Log.w(TAG, "Listen failed for fetchCourses. reason: ", error)

                        courses.postValue(null)
                        return@addSnapshotListener
                    }

                    val tempCourseList = ArrayList<DiagnoseCourse>()
                    courseIndexMap.clear()

                    // A Firestore snapshot callback delivers either an error or a snapshot, so
                    // value is non-null once the error branch has returned.
                    for (doc in value!!) {

                        try {
                            val course = doc.toObject(DiagnoseCourse::class.java)

                            tempCourseList.add(course)

                            courseIndexMap[course.id] = tempCourseList.size - 1
                        } catch (e: RuntimeException) {

                            Log.w(TAG, "error deserialize diagnoseCourse: " + doc.id + ". reason: ", e)
                        }
                    }

                    courses.postValue(tempCourseList)
                    totalCourses.postValue(tempCourseList.size)
                }
    }

    /**
     * Opens one section query, limited to one document, per course with a non-empty id. All
     * callbacks share tempCourseList and evenTriggerCount, so they build one list together. The
     * list is first posted once the count reaches the number of courses; for example, with 3
     * courses it is posted on the third callback. After that, every further callback from any
     * course posts the list again. Callbacks that report an error return before counting.
     */
    private fun fetchDiagnoseCourses() {

        Log.d(TAG, "VM.fetchDiagnoseCourses")

        removeListenerDiagnoseCourses()

        val tempCourseList = ArrayList<DiagnoseCourse>()

        if (courses.value != null && courses.value!!.isNotEmpty()) {

            var evenTriggerCount = 0

            courses.value?.forEach { course ->

                Log.d(TAG, "VM.fetchDiagnoseCourses - courseId: " + course.id)

                if (course.id.isNotEmpty()) {

                    Log.d(TAG, "VM.fetchDiagnoseCourses - courseId is Not Empty!")

                    val listener = sectionFilter.setFilter(firestore.getSections(course.id)).limit(1)
                            .addSnapshotListener(EventListener { querySnapshot, error ->

                                if (error != null) {

                                    Log.w(TAG, "Listen failed - fetchDiagnoseCourses - courseId: " + course.id + ". reason: ", error)

                                    return@EventListener
                                }

                                // Stays null when the query returns no document or when
                                // deserialization throws, and in both cases the course is left out
                                // of the list.
                                var sectionDiagnose: SectionDiagnose? = null

                                querySnapshot!!.forEach { docSnapshot ->

                                    Log.d(TAG, "VM.fetchDiagnoseCourses - docId : " + docSnapshot.id)

                                    try {

                                        sectionDiagnose = docSnapshot.toObject(SectionDiagnose::class.java)
                                        sectionDiagnose!!.id = docSnapshot.id
                                    } catch (e: RuntimeException) {
                                        Log.w(TAG, "error deserialize diagnose : " + docSnapshot.id)
                                        Log.w(TAG, "from courseId : " + course.id)
                                    }
                                }

                                Log.d(TAG, "VM.fetchDiagnoseCourses - course (done) : " + course.id)

                                // Drops this course's earlier entry so that an update replaces it
                                // instead of duplicating it; if the section disappears, the course
                                // leaves the list.
                                tempCourseList.removeAll { it.id == course.id }

                                if (sectionDiagnose != null) {

                                    Log.d(TAG, "VM.fetchDiagnoseCourses - courseId: " + course.id + " has Diagnose Section!")

                                    //add course to diagnose list
                                    course.section = sectionDiagnose
                                    // The section is set on the same object held in courses, so
                                    // getCourseById also returns it with the section attached.
                                    tempCourseList.add(course)
                                }

                                // Example: with list [A, B, C], removing B moves C from index 2 to
                                // index 1, so the whole map is rebuilt rather than patched.
                                diagnoseCoursesIndexMap.clear()
                                tempCourseList.forEachIndexed { index, item -> diagnoseCoursesIndexMap[item.id] = index }

                                evenTriggerCount++

                                // publish once every course has reported back
                                if (evenTriggerCount >= (courses.value?.size ?: 0)) {

                                    diagnoseCourses.postValue(tempCourseList)
                                }
                            })

                    listenerDiagnoseCourses.add(listener)
                }
            }
        }
    }

    /**
     * Restricted to documents whose userId equals the current user's id. On error the map becomes
     * null while totalUserCourses keeps its old count. The count is the size of the map, so
     * duplicate courseIds count once.
     */
    private fun fetchUserCourses() {

        Log.d(TAG, "VM.fetchUserCourses")

        removeListenerUserCourses()

        listenerUserCourses = userCourseFilter.setFilter(firestore.getUserCourses())
                .whereEqualTo("userId", firestore.userId())
                .addSnapshotListener { value, error ->
                    if (error != null) {

                        Log.w(TAG, "Listen failed for fetchCourses. reason: ", error)

                        userCourseMap.postValue(null)
                        return@addSnapshotListener
                    }

                    val tempUserCourseMap = mutableMapOf<String, UserCourse>()

                    for (doc in value!!) {

                        try {
                            val userCourse = doc.toObject(UserCourse::class.java)
                            userCourse.id = doc.id

                            tempUserCourseMap[userCourse.courseId] = userCourse
                        } catch (e: RuntimeException) {

                            Log.w(TAG, "error deserialize userCourse: " + doc.id + ". reason: ", e)
                        }
                    }

                    userCourseMap.postValue(tempUserCourseMap)
                    totalUserCourses.postValue(tempUserCourseMap.size)
                }
    }

    /**
     * Opens one query per user course with a non-empty id, limited to one document and restricted
     * to the current user. Callbacks share tempUserDiagnoseList and evenTriggerCount. The list is
     * posted once the count reaches the size of userCourseMap, and again on every later callback.
     */
    private fun fetchUserDiagnoses() {

        Log.d(TAG, "VM.fetchUserDiagnoses")

        removeListenerUserDiagnoses()

        val tempUserDiagnoseList = ArrayList<UserSectionDiagnose>()

        if (userCourseMap.value != null && userCourseMap.value!!.isNotEmpty()) {

            var evenTriggerCount = 0

            userCourseMap.value?.forEach { (courseId, userCourse) ->

                Log.d(TAG, "VM.fetchUserDiagnoses - courseId: " + courseId)
                Log.d(TAG, "VM.fetchUserDiagnoses - userCourseId: " + userCourse)

                if (userCourse.id.isNotEmpty()) {

                    Log.d(TAG, "VM.fetchUserDiagnoses - userCourseId is Not Empty!")

                    // Declared inside the loop, so each listener tracks only the diagnose object
                    // that it added itself.
                    var lastDiagnose: UserSectionDiagnose? = null

                    val listener = userSectionFilter.setFilter(firestore.getUserCourseSections(userCourse.id))
                            .whereEqualTo("userId", firestore.userId())
                            .limit(1)
                            .addSnapshotListener(EventListener { querySnapshot, error ->
                                if (error != null) {

                                    Log.w(TAG, "Listen failed - fetchUserDiagnoses: \n" +
                                            "courseId: " + courseId + " \n" +
                                            "userCourseId: " + userCourse.id + ". \n" +
                                            "reason: ", error)

                                    return@EventListener
                                }

                                // Removes by identity (===), so only this listener's previous
                                // entry goes, even if another user course has an equal object;
                                // when lastDiagnose is null, nothing is removed.
                                tempUserDiagnoseList.removeAll { it === lastDiagnose }
                                lastDiagnose = null

                                querySnapshot!!.forEach { docSnapshot ->

                                    Log.d(TAG, "VM.fetchUserDiagnoses - docId : " + docSnapshot.id)

                                    try {

                                        Log.d(TAG, "VM.fetchUserDiagnoses - userCourseId: " + userCourse.id + " has User Diagnose Section!")

                                        val userSectionDiagnose = docSnapshot.toObject(UserSectionDiagnose::class.java)
                                        userSectionDiagnose.id = docSnapshot.id

                                        tempUserDiagnoseList.add(userSectionDiagnose)
                                        lastDiagnose = userSectionDiagnose
                                    } catch (e: RuntimeException) {
                                        Log.w(TAG, "error deserialize user diagnose : " + docSnapshot.id)
                                        Log.w(TAG, "from courseId : " + courseId)
                                        Log.w(TAG, "from userCourseId : " + userCourse.id)
                                    }
                                }

                                Log.d(TAG, "VM.fetchUserDiagnoses - userCourse (done) : " + userCourse.id)

                                evenTriggerCount++

                                if (evenTriggerCount >= (userCourseMap.value?.size ?: 0)) {

                                    userDiagnoseMap.postValue(tempUserDiagnoseList)
                                }
                            })

                    listenerUserDiagnoses.add(listener)
                }
            }
        }
    }

    /**
     * The old registration is removed before a new one is attached, so repeated fetches keep a
     * single level listener.
     */
    private fun fetchLevelMap() {

        Log.d(TAG, "VM.fetchLevelMap")

        listenerLevelMap?.remove()

        listenerLevelMap = levelFilter.setFilter(firestore.getLevels())
                .addSnapshotListener { value, error ->
                    if (error != null) {

                        Log.w(TAG, "Listen failed for fetchLevelMap. reason: ", error)

                        // setValue rather than postValue, so the null is visible to the next
                        // getLevelMap call right away; this relies on the callback running on the
                        // main thread.
                        levelMap.setValue(null)
                        return@addSnapshotListener
                    }

                    val tempLevelMap = mutableMapOf<String, Level>()

                    for (doc in value!!) {

                        try {
                            val level = doc.toObject(Level::class.java)
                            level.id = doc.id

                            tempLevelMap[level.id] = level
                        } catch (e: RuntimeException) {

                            Log.w(TAG, "error deserialize level: " + doc.id + ". reason: ", e)
                        }
                    }

                    levelMap.postValue(tempLevelMap)
                }
    }

    /**
     * Emits a list of level groups once both sources have delivered a non-null value. Null
     * emissions are ignored, so a failed fetch leaves the previous data in place. The flags never
     * reset, so after the first result any update from either source rebuilds the groups
     * immediately.
     */
    class RequiredDiagnoseCourseData(
            ldDiagnoseCourses: LiveData<List<DiagnoseCourse>?>,
            ldLevels: LiveData<Map<String, Level>?>
    ) : MediatorLiveData<List<DiagnoseCourseGroup>>() {

        val TAG = "DIAGNOSTIC_COURSE_VM"

        private var listDiagnoseCourse: List<DiagnoseCourse> = emptyList()
        private var mapLevel: Map<String, Level> = emptyMap()

        private var hasQueryDiagnoseCourse = false
        private var hasQueryLevel = false

        init {

            Log.d(TAG, "init RequiredDiagnoseCourseData")

            addSource(ldDiagnoseCourses) {

                Log.d(TAG, "addSource ldDiagnoseCourses")

                it?.let {
                    Log.d(TAG, "hasQueryDiagnoseCourse: true")
                    this.listDiagnoseCourse = it
                    this.hasQueryDiagnoseCourse = true

                    if (hasQueryAll()) {
                        prepareData()
                    }
                }
            }

            addSource(ldLevels) {

                Log.d(TAG, "addSource ldLevels")

                it?.let {
                    Log.d(TAG, "hasQueryLevel: true")
                    this.mapLevel = it
                    this.hasQueryLevel = true

                    if (hasQueryAll()) {
                        prepareData()
                    }
                }
            }
        }

        private fun hasQueryAll(): Boolean = hasQueryDiagnoseCourse && hasQueryLevel

        /**
         * Groups courses by levelId in the order each level is first seen, then sorts groups by
         * level rank and courses by course rank. Courses whose level is missing from mapLevel are
         * dropped; no index is stored for that level, so every course of that level is checked and
         * dropped again. Example: c1(L2), c2(L1), c3(L2), with L1 ranked below L2, gives [L1:[c2],
         * L2:[c1, c3]], and the courses in L2 are then ordered by rank.
         */
        private fun prepareData() {

            Log.d(TAG, "prepareData")

            val resultData = ArrayList<DiagnoseCourseGroup>()
            val mapIndex = mutableMapOf<String, Int>()

            listDiagnoseCourse.forEach { diagnoseCourse ->

                val index = mapIndex[diagnoseCourse.levelId] ?: -1

                if (index == -1) {

                    val level = mapLevel[diagnoseCourse.levelId]

                    if(level != null) {
                        val group = DiagnoseCourseGroup(level, arrayListOf(diagnoseCourse))

                        resultData.add(group)

                        mapIndex[diagnoseCourse.levelId] = resultData.size - 1
                    }
                } else {
                    resultData[index].run {
                        courseList.add(diagnoseCourse)
                    }
                }
            }

            // sortBy is stable, so groups or courses with equal rank keep their grouping order.
            if (resultData.size > 1) { // sort Level by Rank
                resultData.sortBy { it.level.rank }
            }
            resultData.forEach { group ->
                if (group.courseList.size > 1) { // sort Course by Rank
                    group.courseList.sortBy { it.rank }
                }
            }

            // Mediator source callbacks run on the main thread, so setting the value directly is
            // allowed here.
            value = resultData
        }
    }

    /**
     * Builds a map from level id to a map from course id to the user's diagnose. The level map
     * only controls when the first result is built; the grouping itself reads only levelId and
     * courseId from each diagnose.
     */
    class RequiredUserDiagnoseData(
            ldUserDiagnoses: LiveData<List<UserSectionDiagnose>>,
            ldLevels: LiveData<Map<String, Level>?>
    ) : MediatorLiveData<Map<String, Map<String, UserSectionDiagnose>>>() {

        val TAG = "DIAGNOSTIC_COURSE_VM"

        private var listUserDiagnose: List<UserSectionDiagnose> = emptyList()
        private var mapLevel: Map<String, Level> = emptyMap()

        private var hasQueryUserDiagnose = false
        private var hasQueryLevel = false

        init {

            Log.d(TAG, "init RequiredDiagnoseCourseData")

            addSource(ldUserDiagnoses) {

                Log.d(TAG, "addSource ldDiagnoseCourses")

                it?.let {
                    Log.d(TAG, "hasQueryDiagnoseCourse: true")
                    this.listUserDiagnose = it
                    this.hasQueryUserDiagnose = true

                    if (hasQueryAll()) {
                        prepareData()
                    }
                }
            }

            addSource(ldLevels) {

                Log.d(TAG, "addSource ldLevels")

                it?.let {
                    Log.d(TAG, "hasQueryLevel: true")
                    this.mapLevel = it
                    this.hasQueryLevel = true

                    if (hasQueryAll()) {
                        prepareData()
                    }
                }
            }
        }

        private fun hasQueryAll(): Boolean = hasQueryUserDiagnose && hasQueryLevel

        /**
         * When two diagnoses share both levelId and courseId, the later one in the list overwrites
         * the earlier one. An empty list produces an empty map, which is still emitted.
         */
        private fun prepareData() {

            Log.d(TAG, "prepareData")

            val resultData = mutableMapOf<String, MutableMap<String, UserSectionDiagnose>>()

            listUserDiagnose.forEach { userSectionDiagnose ->

                if(resultData.containsKey(userSectionDiagnose.levelId)){

                    resultData[userSectionDiagnose.levelId]?.put(userSectionDiagnose.courseId, userSectionDiagnose)

                } else {

                    val sectionMap = mutableMapOf<String, UserSectionDiagnose>()

                    sectionMap[userSectionDiagnose.courseId] = userSectionDiagnose

                    resultData[userSectionDiagnose.levelId] = sectionMap
                }
            }

            value = resultData
        }
    }
}
