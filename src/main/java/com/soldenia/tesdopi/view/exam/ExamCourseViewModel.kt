/*
 * Supplies exam screens with four live Firestore streams: levels, test semesters, the current
 * user's section test exams, and section exams grouped first by level and then by semester. Each
 * getter starts its snapshot listener on first use, while its LiveData is still empty, and each
 * listener rebuilds and emits its whole result on every successful snapshot. A filter must be set
 * before the matching getter first runs, because it is applied only when the query is built. Exam
 * grouping needs the level and semester lists from the other streams, so callers load those first
 * and pass them in, and onCleared removes every listener.
 */
package com.soldenia.tesdopi.view.exam

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.ExamBySemester
import com.soldenia.tesdopi.model.ExamCourseGroup
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.LevelData
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SectionExam
import com.soldenia.tesdopi.model.TestSemester
import com.soldenia.tesdopi.model.TestSemesterData
import com.soldenia.tesdopi.model.UserSectionTestExam
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class ExamCourseViewModel() : BaseViewModel() {
    override val TAG: String = "EXAM_COURSE_VM"
    override val firestore = FirestoreRepository()

    private val levelData = MutableLiveData<LevelData>()
    private val courses = MutableLiveData<List<ExamCourseGroup>>()
    /**
     * Keyed by document id, so one entry exists per user exam document.
     */
    private val userExam = MutableLiveData<Map<String, UserSectionTestExam>>()
    private val testSemesterData = MutableLiveData<TestSemesterData>()

    /**
     * Each filter is applied once, when its listener is registered; replacing it afterwards does
     * not change a listener that is already running.
     */
    private var levelFilter: QueryFilter = QueryFilter()
    private var courseFilter: QueryFilter = QueryFilter()
    private var userCourseFilter: QueryFilter = QueryFilter()
    private var testSemesterFilter: QueryFilter = QueryFilter()

    /**
     * Kept so onCleared can stop the listeners; levelRegistration also stops getLevelData from
     * registering twice.
     */
    private var levelRegistration: ListenerRegistration? = null
    private var courseRegistration: ListenerRegistration? = null
    private var userExamRegistration: ListenerRegistration? = null
    private var testSemesterRegistration: ListenerRegistration? = null

    fun setLevelFilter(filter: QueryFilter) {
        levelFilter = filter
    }

    fun setCourseFilter(filter: QueryFilter) {
        courseFilter = filter
    }

    fun setUserCourseFilter(filter: QueryFilter) {
        userCourseFilter = filter
    }

    fun setTestSemesterFilter(filter: QueryFilter) {
        testSemesterFilter = filter
    }

    fun getLevelData(): LiveData<LevelData> {
        // Until the first snapshot arrives the value is still null, so the registration check
        // stops a second listener; after an error both are null again and the next call starts a
        // new one.
        if (levelData.value == null && levelRegistration == null) {
            fetchLevelData();
        }
        return levelData;
    }

    fun getTestExams(
        levelList: List<Level>,
        testSemesterList: List<TestSemester>
    ): LiveData<List<ExamCourseGroup>> {
        // Only the value is checked, so the level and semester lists from the first call are
        // captured by the listener; later calls with other lists return the same LiveData without
        // regrouping.
        if (courses.value == null) {
            fetchTestExams(levelList, testSemesterList)
        }
        return courses
    }

    fun getUserExamMap(): LiveData<Map<String, UserSectionTestExam>> {
        if (userExam.value == null) {
            fetchUserExamMap()
        }
        return userExam
    }

    fun getTestSemesterData(): LiveData<TestSemesterData> {
        if (testSemesterData.value == null) {
            fetchTestSemesterData()
        }
        return testSemesterData
    }

    private fun fetchLevelData() {
        val query = firestore.getLevels()

        levelRegistration = levelFilter.setFilter(query)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        // Both are reset so that the next getLevelData call registers a fresh
                        // listener.
                        levelData.value = null;
                        levelRegistration = null
                        return
                    }
                    val levels = mutableListOf<Level>()
                    val levelIdMap = mutableMapOf<String, Level>()
                    // snapshot is non-null whenever Firestore reports no error, which the early
                    // return above guarantees.
                    for (doc in snapshot!!) {
                        // A document that fails to deserialize is logged and skipped, and the
                        // remaining levels are still emitted.
                        try {
                            val level = doc.toObject(Level::class.java)
                            level.id = doc.id

                            levels.add(level)
                            levelIdMap[level.id] = level;
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize level: ${doc.id}")
                            Log.w(TAG, "reason: ", e)
                        }
                    }
                    // Pairs the ordered list with an id lookup map built from the same documents.
                    val emittedLevelData = LevelData(levels, levelIdMap)
                    levelData.postValue(emittedLevelData)
                }
            })
    }

    private fun fetchTestExams(
        levelList: List<Level>,
        testSemesterList: List<TestSemester>
    ) {
        val query = firestore.getTestExams()

        courseRegistration = courseFilter.setFilter(query)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        // Because getTestExams checks only the value, clearing it makes its next
                        // call register a new listener.
                        courses.value = null;
                        return
                    }

                    // exams grouped by their test semester id
                    val testExamMap = mutableMapOf<String, MutableList<SectionExam>>()
                    for (doc in snapshot!!) {
                        try {
                            val exam = doc.toObject(SectionExam::class.java)
                            exam.id = doc.id

                            // Creates the list for a semester id on its first exam and appends
                            // every later exam to it.
                            if (testExamMap[exam.testSemesterId].isNullOrEmpty()) {
                                val list = mutableListOf<SectionExam>()
                                list.add(exam)
                                testExamMap[exam.testSemesterId] = list
                            } else {
                                testExamMap[exam.testSemesterId]!!.add(exam)
                            }
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize test exam: ${doc.id}")
                            Log.w(TAG, "reason: ", e)
                        }
                    }

                    val examBySemesterList = mutableListOf<ExamBySemester>()
                    // Output follows testSemesterList order; semesters without exams are dropped,
                    // as are exams whose semester id is not in that list.
                    testSemesterList.forEach { testSemester ->
                        if (!testExamMap[testSemester.id].isNullOrEmpty()) {
                            examBySemesterList.add(
                                ExamBySemester(
                                    testSemesterId = testSemester.id,
                                    section = testExamMap.getValue(testSemester.id)
                                )
                            )
                        }
                    }

                    // Example: exams A(s1, L1), B(s1, L2) and C(s2, L1) with semesters [s1, s2]
                    // and levels [L1, L2] give L1 → [s1:[A], s2:[C]] and L2 → [s1:[B]].
                    val examByLevelList = mutableListOf<ExamCourseGroup>()
                    levelList.forEach { level ->
                        val levelExamBySemesterList = mutableListOf<ExamBySemester>()

                        for (i in examBySemesterList.indices) {
                            val examBySemester = examBySemesterList[i]
                            val levelSectionExamList =
                                ArrayList<SectionExam>(examBySemester.section?.filter {
                                    it.levelId == level.id
                                })
                            if (levelSectionExamList.isNotEmpty()) {
                                levelExamBySemesterList.add(
                                    ExamBySemester(
                                        testSemesterId = examBySemesterList[i].testSemesterId,
                                        section = levelSectionExamList
                                    )
                                )
                            }
                        }

                        // Every entry here already has a non-empty section, so a level with n
                        // semesters adds the same group n times and a level with no exams adds
                        // none.
                        for (i in levelExamBySemesterList.indices) {
                            val section = levelExamBySemesterList[i].section
                            if (!section.isNullOrEmpty()) {
                                examByLevelList.add(
                                    ExamCourseGroup(
                                        levelId = level.id,
                                        courseList = levelExamBySemesterList
                                    )
                                )
                            }
                        }
                    }

                    // distinct collapses those repeats using ExamCourseGroup's equality and keeps
                    // the first occurrence, so level order is preserved.
                    val filteredCourse = examByLevelList.distinct()

                    // Set directly with value, whereas the other listeners use postValue.
                    courses.value = filteredCourse
                }
            })
    }

    private fun fetchUserExamMap() {
        val query = firestore.getUserTestExams()

        // The userId condition narrows results to the signed-in user's documents, on top of
        // whatever the filter adds.
        userExamRegistration = userCourseFilter.setFilter(query)
            .whereEqualTo("userId", firestore.userId())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        // An empty map is not null, so after an error getUserExamMap will not
                        // start a new listener.
                        userExam.value = emptyMap();
                        return
                    }

                    val emittedUserExam = mutableMapOf<String, UserSectionTestExam>()
                    for (doc in snapshot!!) {
                        try {
                            val userExam = doc.toObject(UserSectionTestExam::class.java)
                            userExam.id = doc.id

                            emittedUserExam[userExam.id] = userExam
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize user section test exam: ${doc.id}")
                            Log.w(TAG, "from user: ${firestore.userId()}")
                            Log.w(TAG, "reason: ", e)
                        }
                    }
                    userExam.postValue(emittedUserExam)
                }
            })
    }

    private fun fetchTestSemesterData() {
        val query = firestore.getTestSemesters()

        testSemesterRegistration = testSemesterFilter.setFilter(query)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        // Null lets the next getTestSemesterData call register again.
                        testSemesterData.value = null;
                        return
                    }

                    val testSemesterList = mutableListOf<TestSemester>()
                    val testSemesterIdMap = mutableMapOf<String, TestSemester>()
                    for (doc in snapshot!!) {
                        try {
                            val testSemester = doc.toObject(TestSemester::class.java)
                            testSemester.id = doc.id

                            testSemesterList.add(testSemester)
                            testSemesterIdMap[testSemester.id] = testSemester;
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize test semester: ${doc.id}")
                            Log.w(TAG, "reason: ", e)
                        }
                    }
                    val emittedTestSemesterData = TestSemesterData(testSemesterList, testSemesterIdMap)
                    testSemesterData.postValue(emittedTestSemesterData)
                }
            })
    }

    override fun onCleared() {
        // The safe calls skip any listener that was never started.
        levelRegistration?.remove()
        courseRegistration?.remove()
        userExamRegistration?.remove()
        testSemesterRegistration?.remove()
        super.onCleared()
    }
}
