/*
 * Keeps three Firestore snapshot listeners, for courses, the current user's course records and
 * levels, and publishes each result through LiveData. Each filter setter only stores a
 * QueryFilter, which is read when the matching getter builds its query, so a setter affects only
 * listeners attached after it runs. Each getter removes its own earlier listener before attaching
 * a new one, and every snapshot writes into the same LiveData, which is returned on each call.
 * getCourses uses the level list its caller passes to order and drop course groups. onCleared
 * detaches all three listeners.
 */
package com.soldenia.tesdopi.view.course.core

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.CourseGroup
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.LevelData
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class CourseViewModel: ViewModel() {

    private val firestoreRepository = FirestoreRepository()
    /**
     * Course groups in level order; set to null when the course listener reports an error.
     */
    private val courses = MutableLiveData<List<CourseGroup>>()
    /**
     * Keyed by courseId, so at most one record per course is kept.
     */
    private val userCourses = MutableLiveData<Map<String, UserCourse>>()
    private val levelData = MutableLiveData<LevelData>()
    /**
     * Stays null until the matching getter first runs; the getter uses it to remove the previous
     * listener.
     */
    private var courseRegistration: ListenerRegistration? = null
    private var userCourseRegistration: ListenerRegistration? = null
    private var levelRegistration: ListenerRegistration? = null

    /**
     * Filters start empty and are applied by QueryFilter.setFilter when a query is built.
     */
    private var levelFilter = QueryFilter()
    private var courseFilter = QueryFilter()
    private var userCourseFilter = QueryFilter()

    val TAG = "COURSE_VIEW_MODEL"

    fun setLevelFilter(filter: QueryFilter) {
        levelFilter = filter
    }

    fun setCourseFilter(filter: QueryFilter) {
        courseFilter = filter
    }

    fun setUserCourseFilter(filter: QueryFilter) {
        userCourseFilter = filter
    }

    fun getUserId(): String? = firestoreRepository.userId()

    fun getCourses(levelList: List<Level>): LiveData<List<CourseGroup>> {
        Log.d(TAG, "VM.getCourses")
        // Each call replaces the previous listener with a new one that writes the same LiveData.
        courseRegistration?.remove()
        courseRegistration = courseFilter.setFilter(firestoreRepository.getCourses())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    if (error != null) {
                        Log.w(TAG, "Listen failed for getCourses. reason: ", error)
                        // Observers receive null on failure and must handle it.
                        courses.value = null
                        return
                    }

                    // dari documents ke courses
                    val courseMap = LinkedHashMap<String, MutableList<Course>>()
                    // value is asserted non-null because only the error branch returned above.
                    for (document in value!!) {
                        try {
                            val course = document.toObject(Course::class.java)
                            addCourseToMap(course, courseMap)
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize course: ${document.id}. reason: ", e)
                        }
                    }

                    // dari courses ke courseGroups
                    val courseGroups = ArrayList<CourseGroup>()
                    // Group order follows levelList, not the snapshot. For example, with levels
                    // [A, B, C] and courses only in A and C, the groups are A then C. Courses
                    // whose levelId is not in levelList are dropped.
                    for (level in levelList) {
                        if (courseMap[level.id] == null || courseMap[level.id]!!.isEmpty())
                            continue
                        else
                            courseGroups.add(CourseGroup(level.id, courseMap.getValue(level.id)))
                    }
                    courses.value = courseGroups
                }
            })
        return courses
    }

    fun getUserCourses(): LiveData<Map<String, UserCourse>> {
        Log.d(TAG, "VM.getUserCourses")
        // The stored filter is applied first, and the userId condition below is then added to the
        // filtered query.
        val query = userCourseFilter.setFilter(firestoreRepository.getUserCourses())
        Log.d(TAG, "getUserCourses's query = $query")
        userCourseRegistration?.remove()
        userCourseRegistration = query.whereEqualTo("userId", firestoreRepository.userId())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    if (error != null) {
                        Log.w(TAG, "Listen failed for getUserCourses. reason: ", error)
                        userCourses.value = null
                        return
                    }
                    Log.d(TAG, "value.size: ${value?.size()}")
                    val userCourseMap = LinkedHashMap<String, UserCourse>()
                    for (document in value!!) {
                        try {
                            val userCourse = document.toObject(UserCourse::class.java)
                            // Overwrites id with the Firestore document id after mapping.
                            userCourse.id = document.id
                            // If two documents share a courseId, the later one replaces the value.
                            // The key keeps its first position because LinkedHashMap preserves
                            // insertion order.
                            userCourseMap[userCourse.courseId] = userCourse
                            Log.d(TAG, "courseId     = ${userCourse.courseId}")
                            Log.d(TAG, "userCourseId = ${userCourse.id}")
                            Log.d(TAG, "userCourse's completedLearn = ${userCourse.completedLearn}")
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize userCourse: ${document.id}. reason: ", e)
                        }
                    }
                    userCourses.value = userCourseMap
                }
            })
        return userCourses
    }

    /**
     * Builds a new list when a level is seen first and appends otherwise, so courses keep their
     * snapshot order within each level.
     */
    private fun addCourseToMap(course: Course, map: MutableMap<String, MutableList<Course>>) {
        if (map[course.levelId].isNullOrEmpty()) {
            val courses = ArrayList<Course>()
            courses.add(course)
            map[course.levelId] = courses
        } else {
            map[course.levelId]!!.add(course)
        }
    }

    fun getLevelData(): LiveData<LevelData> {
        levelRegistration?.remove()
        levelRegistration = levelFilter.setFilter(firestoreRepository.getLevels())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    if (error != null) {
                        Log.w(TAG, "Listen failed for getting getLevelData. reason: ", error)
                        levelData.value = null
                        return
                    }

                    // The list keeps the order the filtered query returns, and levelMap gives
                    // lookup by id over the same Level objects.
                    val sortedListLevel = ArrayList<Level>()
                    val levelMap = LinkedHashMap<String, Level>()
                    for (document in value!!) {
                        try {
                            val level = document.toObject(Level::class.java)
                            level.id = document.id
                            sortedListLevel.add(level)
                            levelMap[level.id] = level
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserialize level: ${document.id}. reason: ", e)
                        }
                    }

                    val data = LevelData(sortedListLevel, levelMap)

                    levelData.value = data
                }
            })
        return levelData
    }

    /**
     * Removing the listeners stops snapshot callbacks from writing into LiveData after the
     * ViewModel is discarded.
     */
    override fun onCleared() {
        courseRegistration?.remove()
        userCourseRegistration?.remove()
        levelRegistration?.remove()
        super.onCleared()
    }
}
