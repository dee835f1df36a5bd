/*
 * Supplies the learn-activity settings for the shared StudyViewModel flow: Firestore queries,
 * document references, logging and the last-activity field, all scoped by a course, a section and
 * their per-user counterparts. setSectionInfo has to run before the queries are usable, since the
 * NotAble checks return true while any of their ids is empty. updateUserSectionInfo swaps in user
 * ids that are obtained later. The other methods forward progress writes, the section done flag
 * and analytics events to FirestoreRepository and FirebaseAnalytics.
 */
package com.soldenia.tesdopi.view.course.learn

import android.util.Log

import com.soldenia.tesdopi.repository.FirebaseAnalytics
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.course.study.StudyViewModel
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query

import java.util.HashMap

class LearnViewModel : StudyViewModel() {

    /**
     * Section number and title for the header, exposed through sectionNumber and sectionTitles.
     */
    private var headerNumber: Int = 0
    private var courseId = ""
    private var sectionId = ""

    /**
     * Ids of the learner's own course and section documents; while either is empty,
     * isQueryUserActivitiesNotAble returns true.
     */
    private var userCourseId = ""
    private var userSectionId = ""

    private var headerTitle = ""

    override val TAG = "LEARN_VM"
    override val firestore = FirestoreRepository()
    override val ACTIVITY_TYPE = "LEARN"
    override val FIELD_LAST_ACTIVITY_ID = "lastLearnActivityId"
    override val isEnableShowHeader = true
    private val firebaseAnalytics = FirebaseAnalytics()

    override fun isQueryStudyDataNotAble(): Boolean {
        return courseId.isEmpty() || sectionId.isEmpty()
    }

    override fun isQueryUserActivitiesNotAble(): Boolean {
        return userCourseId.isEmpty() || userSectionId.isEmpty()
    }

    override val sectionNumber: Int get() {
        return headerNumber
    }

    override val sectionTitles: String get() {
        return headerTitle
    }

    /**
     * Returns only documents whose type is LEARN, ordered by rank.
     */
    override fun getQueryStudyData(): Query {
        return firestore
            .getCourseActivities(courseId, sectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .orderBy("rank")
    }

    /**
     * Limited to LEARN entries whose userId equals firestore.userId(); no ordering is applied
     * here.
     */
    override fun getQueryUserStudyData(): Query {
        return firestore
            .getUserCourseActivities(userCourseId, userSectionId)
            .whereEqualTo("type", ACTIVITY_TYPE)
            .whereEqualTo("userId", firestore.userId())
    }

    override fun getUserStudyActivityDocRef(id: String): DocumentReference {
        return firestore
            .getUserCourseActivities(userCourseId, userSectionId).document(id)
    }

    override fun logErrorFetchingStudyData(e: RuntimeException, docId: String) {
        Log.w(TAG, "error deserialize learn activity: $docId")
        Log.w(TAG, "from section: $sectionId")
        Log.w(TAG, "from course: $courseId")
        Log.w(TAG, "reason: ", e)
    }

    override fun logErrorFetchingUserActivities(e: RuntimeException, docId: String) {
        Log.w(TAG, "error deserialize user learn activity: $docId")
        Log.w(TAG, "from userSection: $userSectionId")
        Log.w(TAG, "from userCourse: $userCourseId")
        Log.w(TAG, "from user: ${firestore.userId()}")
        Log.w(TAG, "reason: ", e)
    }

    /**
     * Writes activityId into the lastLearnActivityId field of the user section, using the
     * repository returned by getFirestore().
     */
    override fun updateLastActivityId(activityId: String) {
        getFirestore().updateLastActivityId(
            userCourseId,
            userSectionId,
            activityId,
            FIELD_LAST_ACTIVITY_ID
        )
    }

    fun setSectionInfo(
        courseId: String,
        sectionId: String,
        userCourseId: String,
        userSectionId: String,
        sectionNumber: Int,
        sectionTitle: String
    ) {
        this.courseId = courseId
        this.sectionId = sectionId
        this.userCourseId = userCourseId
        this.userSectionId = userSectionId
        this.headerNumber = sectionNumber
        this.headerTitle = sectionTitle
    }

    /**
     * Replaces only the user ids and leaves the course and section ids and the header data
     * unchanged.
     */
    fun updateUserSectionInfo(userCourseId: String, userSectionId: String) {
        this.userCourseId = userCourseId
        this.userSectionId = userSectionId
    }

    fun getNewUserCourseDocRef(): DocumentReference {
        // document() with no argument gives a reference with a newly generated id; this call
        // writes nothing.
        return firestore.getUserCourses().document()
    }

    fun getNewUserSectionDocRef(userCourseId: String): DocumentReference {
        return firestore.getUserCourseSections(userCourseId).document()
    }

    fun addUserActivityStudy(userActivity: HashMap<String, Any>): Task<Void> {
        return firestore.addUserActivityLearn(userActivity)
    }

    fun addUserActivityAndSectionStudy(
        userSection: HashMap<String, Any>,
        userActivity: HashMap<String, Any>
    ): Task<Void> {
        return firestore.addUserActivityAndSectionLearn(userSection, userActivity)
    }

    fun addUserActivityAndSectionAndCourse(
        userCourse: HashMap<String, Any>,
        userSection: HashMap<String, Any>,
        userActivity: HashMap<String, Any>
    ): Task<Void> {
        return firestore.addUserActivityAndSectionAndCourse(userCourse, userSection, userActivity)
    }

    fun updateUserCompleteSection() {
        // Sets the isLearnDone flag on the user section; a failure is only logged, so callers get
        // no signal.
        firestore.updateUserSectionDoneStatus(userCourseId, userSectionId, "isLearnDone")
            .addOnFailureListener { exception: Exception ->
                Log.e(TAG, "Failed to updateUserSectionDoneStatus!")
                Log.e(TAG, "userCourseId: $userCourseId")
                Log.e(TAG, "userSectionId: $userSectionId")
                Log.e(TAG, "reason: ", exception)
            }

    }

    fun logSectionProgress(
        subjectId: String,
        subjectName: String,
        courseName: String,
        activityTotal: Double,
        activityCompleted: Double
    ) {
        // The course id, section id and section title come from the values stored by
        // setSectionInfo, not from the arguments.
        firebaseAnalytics.logSectionProgress(
            subjectId,
            courseId,
            sectionId,
            subjectName,
            courseName,
            sectionTitles,
            activityTotal,
            activityCompleted
        )
    }
}
