package com.soldenia.tesdopi.view.school

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.CourseGroupBySubject
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.RecentCourse
import com.soldenia.tesdopi.model.School
import com.soldenia.tesdopi.model.SchoolClassAPI
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.model.UserStudent
import com.soldenia.tesdopi.repository.FirebaseFunctions
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import java.io.Serializable

class SchoolViewModel : BaseViewModel(){

    override val TAG: String = "SCHOOL_VM"

    override val firestore = FirestoreRepository()
    private val firebaseFunction = FirebaseFunctions()

    private val subjectMap = MutableLiveData<Map<String, Subject>>()
    private val courses = MutableLiveData<CourseData>()
    private val userCourses = MutableLiveData<Map<String, UserCourse>>()
    private val recentCourse = MutableLiveData<List<RecentCourse>>()
    private val schools = MutableLiveData<Map<String, School>>()
    private val userStudents = MutableLiveData<UserStudentData>()
    private val schoolLevels = MutableLiveData<Array<SchoolClassAPI>>()
    private var levelSchoolId: String? = null

    private var schoolFilter = QueryFilter()
    private var courseFilter = QueryFilter()
    private var userCourseFilter = QueryFilter()

    private lateinit var listenerRecentCourses: ListenerRegistration
    private lateinit var listenerCourses: ListenerRegistration
    private lateinit var listenerUserCourses: ListenerRegistration
    private lateinit var listenerSchools: ListenerRegistration
    private lateinit var listenerSubjectMap: ListenerRegistration
    private lateinit var listenerUserStudents: ListenerRegistration

    var hasStartedListen = false

    fun setSchoolFilter(filter: QueryFilter) {
        schoolFilter = filter
    }

    fun setCourseFilter(filter: QueryFilter) {
        courseFilter = filter
    }

    fun setUserCourseFilter(filter: QueryFilter) {
        userCourseFilter = filter
    }

    fun updateCourseFilterAndData(filter: QueryFilter) {
        Log.d(getTAG(), "VM.updateCourseFilterAndData")
        // listenerCourses is lateinit and is assigned only in fetchCourse, so this method must not
        // run before getRequiredCourseData has started the course listener. Otherwise it throws
        // UninitializedPropertyAccessException.
        listenerCourses.remove()
        // Clearing the query flags makes the mediator wait for the new course snapshot before it
        // emits again. Without this, the first callback after the swap would combine new data with
        // course data from the old filter. Subjects keep their flag because their listener is not
        // replaced.
        // The recent and user-course values are posted again so their flags are set once more,
        // since those listeners are not replaced here.
        requiredCourseData.resetQuery()
        recentCourse.postValue(recentCourse.value)
        userCourses.postValue(userCourses.value)
        setCourseFilter(filter)
        fetchCourse()
    }

    fun updateUserCourseFilterAndData(filter: QueryFilter,
                                      userStudentId: String,
                                      classId: String) {
        Log.d(getTAG(), "VM.updateUserCourseFilterAndData")
        // Both registrations are lateinit and are assigned only by the fetch methods, so
        // getRequiredCourseData must have run first. The mediator flags are not reset here, so
        // each new snapshot emits at once, together with the values the other sources last held.
        listenerRecentCourses.remove()
        listenerUserCourses.remove()
        setUserCourseFilter(filter)
        fetchRecentCourse(userStudentId, classId)
        fetchUserCourse()
    }

    fun clearAllListener() {
        Log.d(getTAG(), "VM.clearAllListener")
        // hasStartedListen is set only by getRequiredCourseData. The guard keeps a second call
        // from removing registrations twice. The three course registrations must be assigned by
        // the time the flag is true; the school one is assigned only by getRequiredStudentData.
        if (hasStartedListen) {
            listenerRecentCourses.remove()
            listenerCourses.remove()
            listenerUserCourses.remove()
            if (::listenerSchools.isInitialized) listenerSchools.remove()
            hasStartedListen = false
        }
    }

    private fun getRecentCourse(userStudentId: String, classId: String): LiveData<List<RecentCourse>> {
        Log.d(getTAG(), "VM.getRecentCourse")
        // The value stays null until the first snapshot is posted, and a listener error sets it
        // back to null. A call in either state removes the stored registration and starts a new
        // listener.
        if (recentCourse.value == null) {
            if (::listenerRecentCourses.isInitialized) listenerRecentCourses.remove()
            fetchRecentCourse(userStudentId, classId)
        }
        return recentCourse
    }

    private fun getUserStudent(): LiveData<UserStudentData> {
        Log.d(getTAG(), "VM.getUserStudent")
        if (userStudents.value == null) {
            fetchUserStudent()
        }
        return userStudents
    }

    private fun getSchool(): LiveData<Map<String, School>> {
        Log.d(getTAG(), "VM.getSchool")
        if (schools.value == null) {
            fetchSchool()
        }
        return schools
    }

    private fun getSubjectMap(): LiveData<Map<String, Subject>> {
        Log.d(getTAG(), "VM.getSubjectMap")
        if (subjectMap.value == null) {
            fetchSubjectMap()
        }
        return subjectMap
    }

    private fun getCourse(): LiveData<CourseData> {
        Log.d(getTAG(), "VM.getCourse")
        if (courses.value == null) {
            fetchCourse()
        }
        return courses
    }

    private fun getUserCourse(): LiveData<Map<String, UserCourse>> {
        Log.d(getTAG(), "VM.getUserCourse")
        if (userCourses.value == null) {
            fetchUserCourse()
        }
        return userCourses
    }

    fun getRequiredStudentData(): RequiredStudentData {
        Log.d(getTAG(), "VM.getRequiredStudentData")
        return RequiredStudentData(getUser(), getUserStudent(), getSchool())
    }

    private lateinit var requiredCourseData: RequiredCourseData

    fun getRequiredCourseData(userStudentId: String, classId: String):
            RequiredCourseData {
        Log.d(getTAG(), "VM.getRequiredCourseData")
        // This is set before the fetches start, so clearAllListener treats the registrations as
        // assigned from now on.
        hasStartedListen = true

        // Each call builds a new mediator. updateCourseFilterAndData resets only the instance
        // stored here, which is the most recent one.
        requiredCourseData = RequiredCourseData(
            getRecentCourse(userStudentId, classId),
            getSubjectMap(),
            getCourse(),
            getUserCourse()
        )

        return requiredCourseData
    }

    fun getSchoolLevelData(schoolId: String): LiveData<Array<SchoolClassAPI>> {
        Log.d(getTAG(), "VM.getSchoolLevelData")
        if (schoolLevels.value == null || levelSchoolId != schoolId) {
            levelSchoolId = schoolId
            fetchSchoolLevel(schoolId)
        }
        return schoolLevels
    }

    fun getSchoolApiUrl(schoolId: String): Task<HashMap<String, Any>> {
        val data = hashMapOf(
            "appVersionCode" to DeviceInfoHelper().appVersionCode(),
            "schoolId" to schoolId)

        return firebaseFunction.getSchoolApiUrl(data)
    }

    fun updateActiveStudent(userStudentId: String): Task<Void> {
        Log.d(getTAG(), "VM.updateActiveStudent")
        return getFirestore().updateUserActiveStudent(userStudentId)
    }

    fun updateActiveClass(userStudentId: String?, classId: String?): Task<Void>? {
        Log.d(getTAG(), "VM.updateActiveClass")
        // A Task is returned only when both ids are non-null and non-empty. Callers get null
        // otherwise and must handle it.
        if (!userStudentId.isNullOrEmpty() && !classId.isNullOrEmpty())
            return getFirestore().updateUserStudentActiveClass(userStudentId, classId)

        return null
    }

    fun addErrorLog(errorLog: HashMap<String, Any>) {
        getFirestore().addSchoolErrorLog(errorLog)
    }

    private fun fetchRecentCourse(userStudentId: String, classId: String) {
        Log.d(getTAG(), "VM.fetchRecentCourse")
        // This keeps only the five newest entries by "created". Firestore needs a composite index
        // for equality filters combined with orderBy on another field.
        val ref = getFirestore()
                .getRecentCourses(userStudentId)
                .whereEqualTo("classId", classId)
                .whereEqualTo("userId", getFirestore().userId())
                .orderBy("created", Query.Direction.DESCENDING)
                .limit(5)

        listenerRecentCourses = ref.addSnapshotListener( object:
                EventListener<QuerySnapshot> {

            override fun onEvent(snapshot: QuerySnapshot?,
                                 e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(getTAG(), "Listen failed - fetchRecentCourse", e)
                    // Firestore delivers callbacks on the main thread by default, so a direct set
                    // is allowed here. The mediator ignores null, so it keeps the last good list.
                    recentCourse.value = null
                    return
                }

                val hasil: MutableList<RecentCourse> = mutableListOf()
                // Firestore passes a non-null snapshot whenever the exception is null.
                for (doc in snapshot!!) {
                    try {
                        val course = doc.toObject(RecentCourse::class.java)
                        // The document id overrides any id field that came from deserialization.
                        // prepareRecentCourse looks courses up by this id.
                        course.id = doc.id
                        Log.d(getTAG(),  "recent's Id: " + course.id)
                        hasil.add(course)
                    } catch (e: RuntimeException) {
                        Log.w(getTAG(), "error deserialize recent course: ${doc.id}")
                        Log.w(getTAG(), "reason: ", e)
                    }
                }

                // With postValue, only the last of several posts made before the main thread runs
                // is delivered.
                recentCourse.postValue(hasil)
            }
        })
    }

    private fun fetchSubjectMap() {
        Log.d(getTAG(), "VM.fetchSubjectMap")
        val ref = getFirestore().getSubjects()

        listenerSubjectMap = ref.addSnapshotListener(object: EventListener<QuerySnapshot> {

            override fun onEvent(snapshot: QuerySnapshot?,
                                 e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(getTAG(), "Listen failed.", e)
                    subjectMap.value = null
                    return
                }

                val hasil = mutableMapOf<String, Subject>()
                for (doc in snapshot!!) {
                    try {
                        val sub = doc.toObject(Subject::class.java)
                        sub.id = doc.id

                        // The map is keyed by document id. prepareCourseGroupData looks subjects
                        // up by course.subjectId and groups them by subject.id.
                        hasil[sub.id] = sub
                    } catch (e: RuntimeException) {
                        Log.w(getTAG(), "error deserialize subject: ${doc.id}")
                        Log.w(getTAG(), "reason: ", e)
                    }
                }
                subjectMap.postValue(hasil)
            }
        })
    }

    private fun fetchCourse() {
        Log.d(getTAG(), "VM.fetchCourse")
        var ref: Query = getFirestore().getCourses()
        ref = courseFilter.setFilter(ref)

        listenerCourses = ref.addSnapshotListener(object: EventListener<QuerySnapshot> {

            override fun onEvent(snapshot: QuerySnapshot?,
                                 e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(getTAG(), "Listen failed.", e)
                    courses.value = null
                    return
                }

                val list: MutableList<Course> = mutableListOf()
                val map: MutableMap<String, Course> = mutableMapOf()

                for (doc in snapshot!!) {
                    try {
                        val course = doc.toObject(Course::class.java)
                        // course.id comes from the document's fields, not from doc.id. The map
                        // below and the recent-course lookup both rely on that field.
                        Log.d("SchoolFragment",  "course's ID: " + course.id)
                        list.add(course)
                        // If two courses share an id, the later one in the snapshot wins the map
                        // entry, while both stay in the list.
                        map[course.id] = course
                    } catch (e: RuntimeException) {
                        Log.w(getTAG(), "error deserialize course: ${doc.id}")
                        Log.w(getTAG(), "reason: ", e)
                    }
                }

                val data = CourseData(list, map)

                courses.postValue(data)
            }
        })
    }

    private fun fetchUserCourse() {
        Log.d(getTAG(), "VM.fetchUserCourse")
        var ref: Query = getFirestore().getUserCourses()
        ref = userCourseFilter.setFilter(ref)

        listenerUserCourses =  ref
                .whereEqualTo("userId", getFirestore().userId())
                .addSnapshotListener(object: EventListener<QuerySnapshot> {

            override fun onEvent(snapshot: QuerySnapshot?,
                                 e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(getTAG(), "Listen failed - fetchUserCourse. ", e)
                    userCourses.value = null
                    return
                }

                val hasil = mutableMapOf<String, UserCourse>()

                for (doc in snapshot!!) {
                    try {
                        val uc = doc.toObject(UserCourse::class.java)
                        uc.id = doc.id

                        // The map is keyed by courseId rather than the document id. With several
                        // user courses for one course, the last in the snapshot wins.
                        hasil[uc.courseId] = uc
                    } catch (e: RuntimeException) {
                        Log.w(getTAG(), "error deserialize user course: ${doc.id}")
                        Log.w(getTAG(), "reason: ", e)
                    }
                }
                userCourses.postValue(hasil)
            }
        })
    }

    private fun fetchUserStudent() {
        Log.d(getTAG(), "VM.fetchUserStudent")
        val ref = getFirestore().getUserStudents()

        listenerUserStudents = ref.whereEqualTo("userId", getFirestore().userId())
                .orderBy("created")
                .addSnapshotListener(object: EventListener<QuerySnapshot> {

            override fun onEvent(snapshot: QuerySnapshot?,
                                 e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(getTAG(), "Listen failed - fetchUserStudent. ", e)
                    userStudents.value = null
                    return
                }

                val list = mutableListOf<UserStudent>()
                val map = mutableMapOf<String, UserStudent>()

                for (doc in snapshot!!) {
                    try {
                        val us = doc.toObject(UserStudent::class.java)
                        list.add(us)
                        // The map key is the id field read from the document.
                        map[us.id] = us
                    } catch (e: RuntimeException) {
                        Log.w(getTAG(), "error deserialize user student: ${doc.id}")
                        Log.w(getTAG(), "from user: ${getFirestore().userId()}")
                        Log.w(getTAG(), "reason: ", e)
                    }
                }

                val data = UserStudentData(list, map)

                userStudents.postValue(data)
            }
        })
    }

    private fun fetchSchool() {
        Log.d(getTAG(), "VM.fetchSchool")
        var ref: Query = getFirestore().getSchools()
        ref = schoolFilter.setFilter(ref)

        listenerSchools = ref.addSnapshotListener(object: EventListener<QuerySnapshot> {

            override fun onEvent(snapshot: QuerySnapshot?,
                                 e: FirebaseFirestoreException?) {

                if (e != null) {
                    Log.w(getTAG(), "Listen failed - fetchSchool. ", e)
                    schools.value = null
                    return
                }

                val map = mutableMapOf<String, School>()

                for (doc in snapshot!!) {
                    try {
                        val school = doc.toObject(School::class.java)
                        // The document id is copied into schoolIdUi and used as the map key.
                        school.schoolIdUi = doc.id

                        map[school.schoolIdUi] = school
                    } catch (e: RuntimeException) {
                        Log.w(getTAG(), "error deserialize school: ${doc.id}")
                        Log.w(getTAG(), "reason: ", e)
                    }
                }

                schools.postValue(map)
            }
        })
    }

    private fun fetchSchoolLevel(schoolId: String) {
        Log.d(getTAG(), "VM.fetchSchoolLevel")
        // This is a one-shot get, not a listener, so level changes are not pushed later.
        getFirestore().getLevels()
                .whereEqualTo("schoolId", schoolId)
                .orderBy("code")
                .get()
                .addOnSuccessListener { result ->
                    Log.w(getTAG(), "successfully getting levels!")
                    val list = mutableListOf<SchoolClassAPI>()
                    for (doc in result) {
                        try {
                            val level = doc.toObject(Level::class.java)
                            val className = createNewSchoolClass(level)
                            list.add(className)
                        } catch (e: RuntimeException) {
                            Log.w(getTAG(), "error deserialize level: ${doc.id}")
                            Log.w(getTAG(), "reason: ", e)
                        }
                    }

                    // The cached array belongs to the last requested schoolId. A later call with
                    // another schoolId fetches again.
                    schoolLevels.postValue(list.toTypedArray())
                }
                .addOnFailureListener { exception ->
                    Log.w(getTAG(), "error getting levels! reason: ${exception.cause}. detail: ${exception.message}")
                    // The empty array is non-null, so getSchoolLevelData will not retry after a
                    // failure.
                    schoolLevels.postValue(emptyArray())
                }
    }

    private fun createNewSchoolClass(level: Level): SchoolClassAPI {
        // The sixth argument is the first two characters of the code; for example, "AB12" gives
        // "AB". A code shorter than two characters throws StringIndexOutOfBoundsException. The
        // caller catches that as a RuntimeException and skips the level.
        val schoolClass = SchoolClassAPI("", level.code, level.code, "", "",
                level.code.substring(0, 2), "", level.code)
        schoolClass.status = "active"

        return schoolClass
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(getTAG(), "SchoolViewModel.onCleared")
        // These two are fetched once per ViewModel, so they are released here and not with the view.
        if (::listenerSubjectMap.isInitialized) listenerSubjectMap.remove()
        if (::listenerUserStudents.isInitialized) listenerUserStudents.remove()
    }

    init {
        Log.d(getTAG(), "SchoolViewModel.init")
    }

    /**
     * The list keeps the snapshot order. The map is keyed by course.id for lookups by
     * recent-course id.
     */
    class CourseData: Serializable {
        val list: List<Course>
        val map: Map<String, Course>

        constructor(list: List<Course>,
                    map: Map<String, Course>) {
            this.list = list
            this.map = map
        }

        constructor(): this(emptyList(), emptyMap())
    }

    /**
     * Emits Pair(Pair(subject groups, user courses by courseId), Pair(recent courses, their user
     * courses)). It emits only after all four sources have delivered a non-null value at least
     * once, and on every source change after that.
     */
    class RequiredCourseData(ldRecent: LiveData<List<RecentCourse>>,
                             ldSubject: LiveData<Map<String, Subject>>,
                             ldCourses: LiveData<CourseData>,
                             ldUserCourses: LiveData<Map<String, UserCourse>>):
    MediatorLiveData<Pair<Pair<List<CourseGroupBySubject>,
            Map<String, UserCourse>>,
            Pair<List<Course>,
                    Map<String, UserCourse>>>>() {

        private val TAG: String = "SCHOOL_VM"

        private var listRecent: List<RecentCourse>
        private var mapSubject: Map<String, Subject>
        private var courseData: CourseData
        private var mapUserCourse: Map<String, UserCourse>

        private var hasQueryRecent = false
        private var hasQuerySubjects = false
        private var hasQueryCourse = false
        private var hasQueryUserCourse = false

        fun getTAG() = TAG

        /**
         * hasQuerySubjects is left set because the subject listener is never replaced.
         */
        fun resetQuery() {
            hasQueryRecent = false
            hasQueryCourse = false // in order to get redraw the course data
            hasQueryUserCourse = false // in order to get redraw the course data
        }

        init {
            Log.d(TAG, "init RequiredCourseData")
            listRecent = emptyList()
            mapSubject = mapOf()
            courseData =  CourseData()
            mapUserCourse = mapOf()

            addSource(ldRecent,  Observer { t ->
                Log.d(getTAG(), "addSource ldRecent")
                // Null values, as posted after a listener error, keep the previous data and flag.
                if (t != null) {
                    Log.d(getTAG(), "hasQueryRecent: true")
                    listRecent = t
                    hasQueryRecent = true
                }

                // Until all four flags are set, nothing is emitted. This avoids showing groups
                // built from the empty defaults.
                if(hasQueryRecent && hasQuerySubjects
                        && hasQueryCourse && hasQueryUserCourse) {
                    prepareData()
                }
            })

            addSource(ldSubject,  Observer { t ->
                Log.d(getTAG(), "addSource ldSubject")
                if (t != null) {
                    Log.d(getTAG(), "hasQuerySubjects: true")
                    mapSubject = t
                    hasQuerySubjects = true
                }

                if(hasQueryRecent && hasQuerySubjects
                        && hasQueryCourse && hasQueryUserCourse) {
                    prepareData()
                }
            })

            addSource(ldCourses,  Observer { t ->
                Log.d(getTAG(), "addSource ldCourses")
                if (t != null) {
                    Log.d(getTAG(), "hasQueryCourse: true")
                    courseData = t
                    hasQueryCourse = true
                }

                if(hasQueryRecent && hasQuerySubjects
                        && hasQueryCourse && hasQueryUserCourse) {
                    prepareData()
                }
            })

            addSource(ldUserCourses,  Observer { t ->
                Log.d(getTAG(), "addSource ldUserCourses")
                if (t != null) {
                    Log.d(getTAG(), "hasQueryUserCourse: true")
                    mapUserCourse = t
                    hasQueryUserCourse = true
                }

                if(hasQueryRecent && hasQuerySubjects
                        && hasQueryCourse && hasQueryUserCourse) {
                    prepareData()
                }
            })
        }

        private fun prepareData() {
            Log.d(getTAG(), "prepareData")
            val pairCourse = Pair(prepareCourseGroupData(
                    mapSubject,
                    courseData.list,
                    mapUserCourse
            ), mapUserCourse)

            val pairRecent = prepareRecentCourse(
                    listRecent,
                    courseData.map,
                    mapUserCourse
            )

            // Setting value directly requires the main thread. MediatorLiveData runs source
            // observers there.
            value = Pair(pairCourse, pairRecent)
        }

        /**
         * Recents keep their incoming order, newest first. A recent whose id has no course in
         * mapCourse is dropped, along with its user course. For example, recents [a, b, c] with
         * only a and c in mapCourse give [a, c].
         */
        private fun prepareRecentCourse(
                listRecent: List<RecentCourse>,
                mapCourse: Map<String, Course>,
                mapUserCourse: Map<String, UserCourse>
        ): Pair<List<Course>, Map<String, UserCourse>> {
            Log.d(getTAG(), "prepareRecentCourse")
            val recentList = mutableListOf<Course>()
            val recentUserCourseList = mutableMapOf<String, UserCourse>()

            for (recent in listRecent) {
                Log.d(getTAG(),  "recent's id: " + recent.id)
                val course = mapCourse[recent.id]
                if (course != null) {
                    Log.d(getTAG(),  "courseMap contain: true")
                    recentList.add(course)

                    val uc = mapUserCourse[recent.id]
                    if (uc != null) {
                        Log.d(getTAG(),  "userCourseMap contain: true")
                        recentUserCourseList[recent.id] = uc
                    }
                }
            }


            return Pair(recentList, recentUserCourseList)
        }

        /**
         * Groups are created in the order each subject first appears and are then sorted by rank.
         * Kotlin's sortBy is stable, so equal ranks keep that order.
         */
        private fun prepareCourseGroupData(
                subjectMap: Map<String, Subject>,
                listCourse: List<Course>,
                userCourse: Map<String, UserCourse>
        ): List<CourseGroupBySubject> {
            Log.d(getTAG(), "prepareCourseGroupData")

            // Courses matching this are appended after the others of their subject
            val listDone: (Course) -> Boolean = { false }

            val allCourse = mutableListOf<CourseGroupBySubject>()

            val mapListDone = mutableMapOf<String, MutableList<Course>>()

            val mapIdx = HashMap<String, Int>()

            for (course in listCourse) {
                // mapIdx gets an entry only when the subject exists in subjectMap. Courses of an
                // unknown subject therefore always take the else branch and are dropped each time.
                if (mapIdx.contains(course.subjectId)) {

                    if (listDone(course)) {
                        mapListDone[course.subjectId]?.add(course)
                    } else {
                        val index = mapIdx[course.subjectId]
                        allCourse[index!!].courseList.add(course)
                    }

                } else {
                    val isDone = mutableListOf<Course>()
                    val isNotDone = arrayListOf<Course>()

                    if (listDone(course)) {
                        isDone.add(course)
                    } else {
                        isNotDone.add(course)
                    }

                    val subject = subjectMap[course.subjectId]
                    if (subject != null) {
                        val csg = CourseGroupBySubject(course.schoolId, subject, isNotDone)
                        allCourse.add(csg)
                        mapListDone[course.subjectId] = isDone
                        // subject.id equals the map key that course.subjectId matched, so later
                        // lookups by course.subjectId find this index.
                        mapIdx[subject.id] = allCourse.size - 1
                    }
                }
            }

            // The held-back courses are appended after the not-done ones of the same subject.
            for (csg in allCourse) {
                val listDone = mapListDone[csg.subject.id]
                if (listDone != null) {
                    for (doneCourse in listDone) {
                        csg.courseList.add(doneCourse)
                    }
                }
            }

            if (allCourse.size > 1) {
                allCourse.sortBy { csg -> csg.subject.rank }
            }

            return allCourse
        }
    }

    class UserStudentData {
        val list: List<UserStudent>
        val map: Map<String, UserStudent>

        constructor(list: List<UserStudent>,
                    map: Map<String, UserStudent>) {
            this.list = list
            this.map= map
        }

        constructor(): this(emptyList(), emptyMap())
    }

    /**
     * Emits Triple(user, students, schools by document id) once all three sources have delivered
     * non-null, and on every change after that. Null from a source keeps the previous value.
     */
    class RequiredStudentData(ldUser: LiveData<User>,
                              ldUserStudent: LiveData<UserStudentData>,
                              ldSchool: LiveData<Map<String, School>>):
            MediatorLiveData<Triple<User,
                    UserStudentData,
                    Map<String, School>>>() {

        private var user: User
        private var userStudent: UserStudentData
        private var mapSchool: Map<String, School>

        private var hasQueryUser = false
        private var hasQueryUserStudent= false
        private var hasQuerySchool = false

        private fun hasQueryAll(): Boolean {
            return hasQueryUser && hasQueryUserStudent && hasQuerySchool
        }

        init {
            user = User()
            userStudent = UserStudentData()
            mapSchool = mapOf()

            addSource(ldUser,  Observer { t ->
                if (t != null) {
                    user = t
                    hasQueryUser = true
                }

                if(hasQueryAll()) {
                    prepareData()
                }
            })

            addSource(ldUserStudent,  Observer { t ->
                if (t != null) {
                    userStudent = t
                    hasQueryUserStudent = true
                }

                if(hasQueryAll()) {
                    prepareData()
                }
            })

            addSource(ldSchool,  Observer { t ->
                if (t != null) {
                    mapSchool = t
                    hasQuerySchool = true
                }

                if(hasQueryAll()) {
                    prepareData()
                }
            })
        }

        private fun prepareData() {
            value = Triple(user, userStudent, mapSchool)
        }

    }
}
