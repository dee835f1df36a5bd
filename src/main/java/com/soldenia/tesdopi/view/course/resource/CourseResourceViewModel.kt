/*
 * Adapts StudyViewModel to resource activities. It supplies the activity type, the last-activity
 * field name and Firestore queries scoped to one course section and to the user's records for it.
 * setSectionInfo stores all four ids; before that call they are empty, so both NotAble checks
 * return true. updateUserSectionInfo later replaces only the two user-side ids. Writes are passed
 * on to FirestoreRepository, and the Task it returns goes back to the caller.
 */
package com.soldenia.tesdopi.view.course.resource

import android.util.Log

import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.course.study.StudyViewModel
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query

import java.util.HashMap

class CourseResourceViewModel : StudyViewModel() {

    override val TAG = "COURSE_RESOURCE_VM"
    override val ACTIVITY_TYPE: String = "RESOURCE"
    override val FIELD_LAST_ACTIVITY_ID = "lastResourceActivityId"
    override val firestore = FirestoreRepository()
    override val sectionNumber = 0
    override val sectionTitles = ""
    override val isEnableShowHeader = false

    private var courseId = ""
    private var sectionId = ""
    private var userCourseId = ""
    private var userSectionId = ""

    /**
     * True while either id is empty, for example before setSectionInfo runs or when it receives an
     * empty string.
     */
    override fun isQueryStudyDataNotAble() = courseId.isEmpty() || sectionId.isEmpty()
    override fun isQueryUserActivitiesNotAble() = userCourseId.isEmpty() || userSectionId.isEmpty()

    /**
     * Firestore sorts ascending on "rank" and leaves out documents that lack that field.
     */
    override fun getQueryStudyData(): Query {
        return firestore.getCourseActivities(courseId, sectionId)
            .orderBy("rank")
    }

    /**
     * Filters on the signed-in user's id, so only that user's activity records come back from the
     * user section.
     */
    override fun getQueryUserStudyData(): Query {
        return firestore
            .getUserCourseActivities(userCourseId, userSectionId)
            .whereEqualTo("userId", firestore.userId())
    }

    /**
     * Builds a reference inside the same collection that getQueryUserStudyData reads; this does no
     * read or write.
     */
    override fun getUserStudyActivityDocRef(id: String): DocumentReference {
        return firestore
            .getUserCourseActivities(userCourseId, userSectionId)
            .document(id)
    }

    /**
     * Logs the document, section and course ids so the record that failed to deserialize can be
     * found.
     */
    override fun logErrorFetchingStudyData(e: RuntimeException, docId: String) {
        Log.w(TAG, "error deserialize resource activity: $docId")
        Log.w(TAG, "from section: $sectionId")
        Log.w(TAG, "from course: $courseId")
        Log.w(TAG, "reason: ", e)
    }

    override fun logErrorFetchingUserActivities(e: RuntimeException, docId: String) {
        Log.w(TAG, "error deserialize user resource activity: $docId")
        Log.w(TAG, "from userSection: $userSectionId")
        Log.w(TAG, "from userCourse: $userCourseId")
        Log.w(TAG, "from user: ${firestore.userId()}")
        Log.w(TAG, "reason: ", e)
    }

    /**
     * Passes FIELD_LAST_ACTIVITY_ID so the repository writes the resource-specific field of the
     * current user section.
     */
    override fun updateLastActivityId(activityId: String) {
        firestore.updateLastActivityId(
            userCourseId, userSectionId, activityId, FIELD_LAST_ACTIVITY_ID
        )
    }

    fun setSectionInfo(
        courseId: String,
        sectionId: String,
        userCourseId: String,
        userSectionId: String
    ) {
        this.courseId = courseId
        this.sectionId = sectionId
        this.userCourseId = userCourseId
        this.userSectionId = userSectionId
    }

    fun updateUserSectionInfo(userCourseId: String, userSectionId: String) {
        this.userCourseId = userCourseId
        this.userSectionId = userSectionId
    }

    /**
     * document() with no argument makes a new reference with a generated id on the client; nothing
     * is stored until a write uses it.
     */
    fun getNewUserCourseDocRef(): DocumentReference = firestore.getUserCourses().document()

    fun getNewUserSectionDocRef(userCourseId: String): DocumentReference =
        firestore
            .getUserCourseSections(userCourseId)
            .document()

    fun addUserActivityStudy(userActivity: HashMap<String, Any>): Task<Void> {
        return firestore.addUserActivityResource(userActivity)
    }

    /**
     * One Task covers the writes of both maps, so the caller observes a single result.
     */
    fun addUserActivityAndSectionStudy(
        userSection: HashMap<String, Any>,
        userActivity: HashMap<String, Any>
    ): Task<Void> {
        return firestore.addUserActivityAndSection(userSection, userActivity)
    }

    fun addUserActivityAndSectionAndCourse(
        userCourse: HashMap<String, Any>,
        userSection: HashMap<String, Any>,
        userActivity: HashMap<String, Any>
    ): Task<Void> {
        return firestore.addUserActivityAndSectionAndCourse(
            userCourse, userSection, userActivity
        )
    }
}
