/*
 * Records a learner's progress through a course's resource cards and files problem reports about
 * those cards, building on StudyActivity. The user section passed in the intent holds the ids that
 * each new record copies. When a card is opened, initActivity decides whether to create only a
 * user activity, or also a user section and possibly a user course, based on what already exists.
 * The record builders write newly issued document ids back into that shared section data. They
 * must therefore run in the order course, section, activity, and every later call sees the new
 * ids.
 */
package com.soldenia.tesdopi.view.course.resource

import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.view.course.study.StudyActivity
import com.soldenia.tesdopi.view.course.study.StudyAdapter
import com.soldenia.tesdopi.view.course.study.StudyViewModel
import com.google.firebase.firestore.FieldValue

class CourseResourceActivity : StudyActivity() {

    /**
     * Read from the intent extras on first access. createNewUserSection and createNewUserCourse
     * change its ids and flags in place, so every map built here afterwards picks up those
     * changes.
     */
    private val userSectionData : IntentUserSection by lazy {
        intent.extras?.getSerializable("USER_SECTION") as IntentUserSection
    }
    /**
     * Resource cards have no competency and no section-finish step; only problem reporting is
     * switched on.
     */
    override val hasCompetency : Boolean = false
    override val isSectionDone : Boolean = false
    override val isCompetencyDone : Boolean = false
    override val isEnableFinishSection : Boolean = false
    override val isEnableReportProblem: Boolean = true
    override val TAG: String = "CourseResourceActivity"
    /**
     * The methods below cast viewModel to CourseResourceViewModel, so they depend on the view
     * model being of this class.
     */
    override val viewModelClass: Class<out StudyViewModel> = CourseResourceViewModel::class.java

    /**
     * Scans the cards in order and sets lastPagePosition to the index of the first card whose id
     * matches the saved last resource id. For ids [a, b, c] and a saved id b, the position becomes
     * 1. An empty saved id, or no match, leaves lastPagePosition as it was.
     */
    override fun checkLastActivityId(data: List<CardItemList>) {
        if (userSectionData.lastResourceActivityId.isNotEmpty()) {
            for ( it in data.indices ) {
                if ( data[it].id == userSectionData.lastResourceActivityId) {
                    lastPagePosition = it
                    break
                }
            }
        }
    }

    override fun initExtra() {

    }

    /**
     * Looks up the card at position through the pager's adapter and files the report against that
     * card's id.
     */
    override fun createReportProblem(position: Int, feedback: String): HashMap<String, Any> {
        return createNewReportProblem( (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).getCourseData(position).id , feedback)
    }

    /**
     * A new section record is made only when the adapter holds no user activities and the section
     * is not yet recorded. In that case a course record is added too, unless the course already
     * exists. For example, a first visit with no activities and both flags false creates a course,
     * a section and an activity. Once createNewUserSection has set isOldUserSection to true, every
     * later visit only adds an activity.
     */
    override fun initActivity(position: Int) {
        if ((findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).checkUserActivitiesSize() == 0
            && !userSectionData.isOldUserSection) {
            if (userSectionData.isOldUserCourse) {
                initUserActivityAndSection(position)
            } else {
                initUserActivityAndSectionAndCourse(position)
            }
        } else {
            initUserActivity(position)
        }
    }

    /**
     * Passes the course and section ids, and the learner's course and section ids, from the intent
     * to the view model.
     */
    override fun setViewModelInfo() {
        (viewModel as CourseResourceViewModel).setSectionInfo(
            userSectionData.courseId,
            userSectionData.sectionId,
            userSectionData.userCourseId,
            userSectionData.userSectionId)
    }

    override fun onFinishStudy(type: Int) {

    }

    /**
     * Adds one activity record for the card at position, tied to the current user course and
     * section ids.
     */
    private fun initUserActivity(position: Int) {
        (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).let { adapter ->
            adapter.getCourseData(position).let { data ->
                val newUserActivity = createNewUserActivity(data.id, data.rank)
                (viewModel as CourseResourceViewModel).addUserActivityStudy(newUserActivity)
            }
        }
    }

    private fun initUserActivityAndSection(position: Int) {
        (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).let { adapter ->
            adapter.getCourseData(position).let { data ->
                (viewModel as CourseResourceViewModel).run {
                    // Must run before the activity map is built and before updateUserSectionInfo.
                    // It replaces userSectionData.userSectionId with the newly issued id, which
                    // both of those steps read.
                    val newUserSection = createNewUserSection()
                    val newUserActivity = createNewUserActivity(data.id, data.rank)
                    updateUserSectionInfo(userSectionData.userCourseId,userSectionData.userSectionId)
                    updateUserActivitiesListener()
                    addUserActivityAndSectionStudy(newUserSection, newUserActivity)
                }
            }
        }
    }

    private fun initUserActivityAndSectionAndCourse(position: Int) {
        (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).let { adapter ->
            adapter.getCourseData(position).let { data ->
                (viewModel as CourseResourceViewModel).run {
                    // Runs first because createNewUserSection requests its document reference
                    // under userSectionData.userCourseId, which this call replaces with the new
                    // course id.
                    val newUserCourse = createNewUserCourse()
                    val newUserSection = createNewUserSection()
                    val newUserActivity = createNewUserActivity(data.id, data.rank)

                    // Passes the newly issued course and section ids here, not the ones that came
                    // with the intent.
                    updateUserSectionInfo(userSectionData.userCourseId,userSectionData.userSectionId)
                    updateUserActivitiesListener()
                    addUserActivityAndSectionAndCourse(newUserCourse, newUserSection, newUserActivity)
                }
            }
        }
    }

    // Empty ids on the section fall back to the user id or the default school and program.
    private fun createNewUserActivity(activityId: String, rank: Int) = hashMapOf(
        "activityId" to activityId,
        "classId" to userSectionData.classId,
        "courseId" to userSectionData.courseId,
        "created" to FieldValue.serverTimestamp(),
        "levelCode" to userSectionData.levelCode,
        "levelId" to userSectionData.levelId,
        "rank" to rank,
        "sectionId" to userSectionData.sectionId,
        "subjectId" to userSectionData.subjectId,
        "type" to viewModel.ACTIVITY_TYPE,
        "userCourseId" to userSectionData.userCourseId,
        "userSectionId" to userSectionData.userSectionId,
        if (userSectionData.userStudentId.isEmpty()) "userStudentId" to viewModel.getUserId() else "userStudentId" to userSectionData.userStudentId,
        if (userSectionData.studentUid.isEmpty()) "studentUid" to viewModel.getUserId() else "studentUid" to userSectionData.studentUid,
        if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
        if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
        if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId,
    )

    /**
     * Takes the id of a new section document reference under the current user course, stores it in
     * userSectionData, and marks the section as recorded, so a repeat initActivity adds only an
     * activity. The map repeats that id in its "id" field and sets "completedResource" to 1 for
     * the card being opened. Both timestamps are filled in by the Firestore server when the record
     * is written.
     */
    private fun createNewUserSection(): HashMap<String, Any> {
        val newDocQuery = (viewModel as CourseResourceViewModel).getNewUserSectionDocRef(userSectionData.userCourseId)
        newDocQuery.id.let {
            userSectionData.isOldUserSection = true
            userSectionData.userSectionId = it
            return hashMapOf(
                "completedResource" to 1,
                "classId" to userSectionData.classId,
                "courseId" to userSectionData.courseId,
                "created" to FieldValue.serverTimestamp(),
                "id" to it,
                "lastUpdate" to FieldValue.serverTimestamp(),
                "levelCode" to userSectionData.levelCode,
                "levelId" to userSectionData.levelId,
                "sectionId" to userSectionData.sectionId,
                "subjectId" to userSectionData.subjectId,
                "topicId" to userSectionData.topicId,
                "type" to userSectionData.type,
                "userCourseId" to userSectionData.userCourseId,
                if (userSectionData.userStudentId.isEmpty()) "userStudentId" to viewModel.getUserId() else "userStudentId" to userSectionData.userStudentId,
                if (userSectionData.studentUid.isEmpty()) "studentUid" to viewModel.getUserId() else "studentUid" to userSectionData.studentUid,
                if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
                if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
                if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId,
            )
        }
    }

    /**
     * Follows the same pattern for the course: takes a new course document id, stores it as
     * userSectionData.userCourseId and marks the course as recorded, so the section and activity
     * maps built after it point at this course.
     */
    private fun createNewUserCourse(): HashMap<String, Any> {
        val newDocQuery = (viewModel as CourseResourceViewModel).getNewUserCourseDocRef()
        newDocQuery.id.let {
            userSectionData.isOldUserCourse = true
            userSectionData.userCourseId = it
            return hashMapOf(
                "classId" to userSectionData.classId,
                "courseId" to userSectionData.courseId,
                "created" to FieldValue.serverTimestamp(),
                "lastUpdate" to FieldValue.serverTimestamp(),
                "id" to it,
                "levelCode" to userSectionData.levelCode,
                "levelId" to userSectionData.levelId,
                "subjectId" to userSectionData.subjectId,
                if (userSectionData.userStudentId.isEmpty()) "userStudentId" to viewModel.getUserId() else "userStudentId" to userSectionData.userStudentId,
                if (userSectionData.studentUid.isEmpty()) "studentUid" to viewModel.getUserId() else "studentUid" to userSectionData.studentUid,
                if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
                if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
                if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId
            )
        }
    }

    /**
     * Unlike the activity record, the report stores the card type under "activityType" and holds
     * no learner ids. It carries only the card, its course placement and the free-text feedback.
     */
    private fun createNewReportProblem(activityId: String, feedback: String) = hashMapOf(
        "activityId" to activityId,
        "courseId" to userSectionData.courseId,
        "created" to FieldValue.serverTimestamp(),
        "feedback" to feedback,
        "levelCode" to userSectionData.levelCode,
        "levelId" to userSectionData.levelId,
        "sectionId" to userSectionData.sectionId,
        "subjectId" to userSectionData.subjectId,
        "activityType" to viewModel.ACTIVITY_TYPE,
        if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
        if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
        if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId
    )

}
