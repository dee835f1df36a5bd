/*
 * Runs a study section's card pager in learn mode on top of StudyActivity, taking its section
 * state from the serialized "USER_SECTION" extra and handing it to a LearnViewModel. When a card
 * is opened, initActivity chooses which records to create: an activity only, a section plus an
 * activity, or a course plus a section plus an activity. It builds each record as a map with
 * server timestamps and passes the maps to the view model. The shared userSectionData object is
 * changed as records are created, so later builders and navigation extras carry the new ids.
 * Finishing opens a competency or description screen and closes this one, and each pause logs
 * progress.
 */
package com.soldenia.tesdopi.view.course.learn

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.view.course.competency.CompetencyResultActivity
import com.soldenia.tesdopi.view.course.competency.CompetencyTestActivity
import com.soldenia.tesdopi.view.course.study.StudyActivity
import com.soldenia.tesdopi.view.course.study.StudyAdapter
import com.soldenia.tesdopi.view.course.study.StudyViewModel
import com.google.firebase.firestore.FieldValue

class LearnActivity : StudyActivity() {
    override val TAG = "LearnActivity1234"
    /**
     * Pushes the section identifiers from the intent into the view model. The cast holds because
     * viewModelClass names LearnViewModel.
     */
    override fun setViewModelInfo() {
        (viewModel as LearnViewModel).setSectionInfo(
            userSectionData.courseId,
            userSectionData.sectionId,
            userSectionData.userCourseId,
            userSectionData.userSectionId,
            userSectionData.sectionNumber,
            userSectionData.sectionTitle
        )
    }

    /**
     * Every "viewModel as LearnViewModel" cast in this class depends on this being LearnViewModel.
     */
    override val viewModelClass: Class<out StudyViewModel> = LearnViewModel::class.java

    /**
     * Read on first access and kept for the activity's life. The activity must be started with a
     * "USER_SECTION" serializable extra, because a null result fails the cast to the non-null
     * type.
     */
    private val userSectionData by lazy {
        intent.extras?.getSerializable("USER_SECTION") as IntentUserSection
    }

    /**
     * These getters read userSectionData on every access, so they reflect any change made to it
     * later in this class.
     */
    override val isSectionDone: Boolean get() {
        return userSectionData.isLearnDone
    }

    override val isCompetencyDone: Boolean get() {
        return userSectionData.isCompetencyDone
    }

    override val isEnableFinishSection = true

    /**
     * True only for a positive count, so 0 gives false and a competency is not offered.
     */
    override val hasCompetency: Boolean get() {
        return userSectionData.totalCompetency > 0
    }

    override val isEnableReportProblem = true

    /**
     * Sets lastPagePosition to the index of the first card whose id equals lastLearnActivityId.
     * For example, ids [a, b, c] with last id b give 1. A null or empty id returns early, and an
     * id that matches no card leaves lastPagePosition unchanged.
     */
    override fun checkLastActivityId(data: List<CardItemList>) {
        if (userSectionData.lastLearnActivityId.isNullOrEmpty()) {
            return
        }
        run run@{
            data.forEachIndexed { index, cardItemList ->
                if (cardItemList.id == userSectionData.lastLearnActivityId) {
                    lastPagePosition = index
                    // The labelled return leaves the whole run block, which stops the loop at the
                    // first match instead of only skipping one lambda call.
                    return@run
                }
            }
        }
    }

    /**
     * Looks up the card at the pager position, which requires the pager's adapter to be a
     * StudyAdapter, and builds the report from that card's id.
     */
    override fun createReportProblem(position: Int, feedback: String): HashMap<String, Any> {
        val currentCardActivity =
            (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).getCourseData(
                position
            )

        return createNewReportProblem(currentCardActivity.id, feedback)
    }

    override fun initActivity(position: Int) {
        // A new section record is made only when checkUserActivitiesSize() is 0 and the section is
        // not marked old. Any other combination, including a nonzero size for a section not yet
        // marked old, creates only the activity.
        if ((findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).checkUserActivitiesSize() == 0 && !userSectionData.isOldUserSection) {
            if (userSectionData.isOldUserCourse) {
                // CASE: (OLD) USER COURSE ALREADY IN DB / User Section ID Not Available
                // ACTION: CREATE USER ACTIVITY AND USER SECTION (USE USER COURSE ID ALREADY ON DB)
                initUserActivityAndSection(position)
            } else {
                //  CASE: NO USER COURSE IN DB / User Section ID Not Available
                // ACTION: CREATE USER COURSE, USER SECTION, AND USER ACTIVITY
                initUserActivityAndSectionAndCourse(position)
            }
        } else {
            // CASE: (OLD) USER COURSE ALREADY IN DB / (OLD) User Section ID Available
            // ACTION: CREATE USER ACTIVITY
            initUserActivity(position)
        }
    }

    /**
     * Holds a default User until the observer below delivers one, so coin extras carry whatever
     * value is present when navigation happens.
     */
    private var user: User = User()

    override fun initExtra() {
        // The observer is bound to this activity's lifecycle and replaces user on each emission.
        viewModel.getUser().observe(this, Observer { userData -> user = userData })
    }

    /**
     * updateRecentUserActivityId runs first on both paths. Type 1 goes to the competency screen,
     * and any other value ends the section.
     */
    override fun onFinishStudy(type: Int) {
        updateRecentUserActivityId()
        if (type == 1) {
            goToCompetency()
        } else {
            finishStudy()
            // finish() only schedules the close, so this view model call still runs after it.
            updateUserCompleteSection()
        }
    }

    /**
     * Opens DescriptionActivity with FLOW_TYPE 5 only when the section has competencies. The
     * section is marked old before it is serialized, so the next screen receives that flag. This
     * screen closes in both cases.
     */
    private fun finishStudy() {
        if (userSectionData.totalCompetency > 0) {
            val intent = Intent(this, DescriptionActivity::class.java)
            userSectionData.isOldUserSection = true
            val extra = Bundle()
            extra.putInt("FLOW_TYPE", 5)
            extra.putInt("USER_COINS", user.totalCoin)
            extra.putSerializable("USER_SECTION", userSectionData)
            intent.putExtras(extra)
            startActivity(intent)
        }
        finish()

    }

    private fun updateUserCompleteSection() {
        (viewModel as LearnViewModel).updateUserCompleteSection()
    }

    /**
     * A finished competency goes to the result screen with the user's coins. Otherwise the test
     * screen opens with a FLOW_TYPE chosen as follows: 6 for a retake, 7 when retakeCount is above
     * 0, and 8 otherwise. For example, isRetake false and retakeCount 2 give 7.
     */
    private fun goToCompetency() {
        val extra = Bundle()
        userSectionData.isOldUserSection = true

        val intent = if (userSectionData.isCompetencyDone) {
            extra.putInt("USER_COINS", user.totalCoin)
            Intent(this, CompetencyResultActivity::class.java)
        } else {
            val temp = Intent(this, CompetencyTestActivity::class.java)
            if (userSectionData.isRetake) {
                extra.putInt("FLOW_TYPE", 6)
            } else {
                if (userSectionData.retakeCount > 0) extra.putInt(
                    "FLOW_TYPE", 7
                )
                else extra.putInt("FLOW_TYPE", 8)

            }
            temp
        }
        // Both targets receive these two extras. userSectionData is serialized after
        // isOldUserSection was set to true above.
        extra.putBoolean("IS_FROM_SECTION", true)
        extra.putSerializable("USER_SECTION", userSectionData)
        intent.putExtras(extra)
        startActivity(intent)
        finish()
    }


    /**
     * Builds the user activity record from the card's id and rank plus the current section data.
     * Empty or null student fields fall back to viewModel.userId, and school and program fields
     * fall back to fixed defaults. The "created" value is a server timestamp that is filled in
     * when the record is written.
     */
    private fun createNewUserActivity(activityId: String, rank: Int): HashMap<String, Any> {
        return hashMapOf(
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
            if (userSectionData.userStudentId.isNullOrEmpty()) "userStudentId" to viewModel.userId else "userStudentId" to userSectionData.userStudentId,
            if (userSectionData.studentUid.isNullOrEmpty()) "studentUid" to viewModel.userId else "studentUid" to userSectionData.studentUid,
            if (userSectionData.schoolId.isNullOrEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isNullOrEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isNullOrEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId,
        )

    }

    /**
     * Allocates a new section document under the current userCourseId and writes its id back into
     * userSectionData, also marking the section old. Any activity map built afterwards therefore
     * carries this userSectionId. When the course is also new, this must run after
     * createNewUserCourse so that the course id is already set.
     */
    private fun createNewUserSection(): HashMap<String, Any> {
        val id = (viewModel as LearnViewModel).getNewUserSectionDocRef(userSectionData.userCourseId).id
        userSectionData.isOldUserSection = true
        userSectionData.userSectionId = id
        return hashMapOf(
            "completedLearn" to 1,
            "classId" to userSectionData.classId,
            "courseId" to userSectionData.courseId,
            "created" to FieldValue.serverTimestamp(),
            "id" to id,
            "lastUpdate" to FieldValue.serverTimestamp(),
            "levelCode" to userSectionData.levelCode,
            "levelId" to userSectionData.levelId,
            "sectionId" to userSectionData.sectionId,
            "subjectId" to userSectionData.subjectId,
            "topicId" to userSectionData.topicId,
            "type" to userSectionData.type,
            "userCourseId" to userSectionData.userCourseId,
            if (userSectionData.userStudentId.isNullOrEmpty()) "userStudentId" to viewModel.userId else "userStudentId" to userSectionData.userStudentId,
            if (userSectionData.studentUid.isNullOrEmpty()) "studentUid" to viewModel.userId else "studentUid" to userSectionData.studentUid,
            if (userSectionData.schoolId.isNullOrEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isNullOrEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isNullOrEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId,

            )
    }

    /**
     * Allocates a new course document, stores its id in userSectionData and marks the course old.
     * createNewUserSection uses that id for its document reference.
     */
    private fun createNewUserCourse(): HashMap<String, Any> {
        val id = (viewModel as LearnViewModel).getNewUserCourseDocRef().id
        userSectionData.isOldUserCourse = true
        userSectionData.userCourseId = id

        return hashMapOf(
            "completedLearn" to 1,
            "classId" to userSectionData.classId,
            "courseId" to userSectionData.courseId,
            "created" to FieldValue.serverTimestamp(),
            "lastUpdate" to FieldValue.serverTimestamp(),
            "id" to id,
            "levelCode" to userSectionData.levelCode,
            "levelId" to userSectionData.levelId,
            "subjectId" to userSectionData.subjectId,
            if (userSectionData.userStudentId.isNullOrEmpty()) "userStudentId" to viewModel.userId else "userStudentId" to userSectionData.userStudentId,
            if (userSectionData.studentUid.isNullOrEmpty()) "studentUid" to viewModel.userId else "studentUid" to userSectionData.studentUid,
            if (userSectionData.schoolId.isNullOrEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isNullOrEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isNullOrEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId,


            )
    }

    /**
     * Unlike the other builders, this report map has no student fields and stores the type under
     * "activityType".
     */
    private fun createNewReportProblem(
        activityId: String,
        feedback: String
    ): HashMap<String, Any> {
        return hashMapOf(
            "activityId" to activityId,
            "courseId" to userSectionData.courseId,
            "created" to FieldValue.serverTimestamp(),
            "feedback" to feedback,
            "levelCode" to userSectionData.levelCode,
            "levelId" to userSectionData.levelId,
            "sectionId" to userSectionData.sectionId,
            "subjectId" to userSectionData.subjectId,
            "activityType" to viewModel.ACTIVITY_TYPE,
            if (userSectionData.schoolId.isNullOrEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I" else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isNullOrEmpty()) "programCode" to "TESDOPI" else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isNullOrEmpty()) "programId" to "99HiRsM8TBL39khxNzVs" else "programId" to userSectionData.programId,

            )
    }

    /**
     * Used when the section already exists or activities are already present: it records only the
     * opened card.
     */
    private fun initUserActivity(position: Int) {
        val currentCardActivity =
            (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).getCourseData(
                position
            )

        val userActivity = createNewUserActivity(currentCardActivity.id, currentCardActivity.rank)
        (viewModel as LearnViewModel).addUserActivityStudy(userActivity)
    }

    private fun initUserActivityAndSection(position: Int) {
        val currentCardActivity =
            (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).getCourseData(
                position
            )
        // The section is built before the activity so that the activity map carries the newly
        // allocated userSectionId.
        val userSection = createNewUserSection()
        val userActivity = createNewUserActivity(currentCardActivity.id, currentCardActivity.rank)
        (viewModel as LearnViewModel).updateUserSectionInfo(
            userSectionData.userCourseId,
            userSectionData.userSectionId
        )
        (viewModel as LearnViewModel).updateUserActivitiesListener()
        (viewModel as LearnViewModel).addUserActivityAndSectionStudy(userSection, userActivity)
    }

    private fun initUserActivityAndSectionAndCourse(position: Int) {
        val currentCardActivity =
            (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).getCourseData(
                position
            )
        // The order course, then section, then activity matters: each builder reads the id that
        // the one before it stored in userSectionData.
        val userCourse = createNewUserCourse()
        val userSection = createNewUserSection()
        val userActivity = createNewUserActivity(currentCardActivity.id, currentCardActivity.rank)
        (viewModel as LearnViewModel).updateUserSectionInfo(
            userSectionData.userCourseId,
            userSectionData.userSectionId
        )
        (viewModel as LearnViewModel).updateUserActivitiesListener()
        (viewModel as LearnViewModel).addUserActivityAndSectionAndCourse(
            userCourse,
            userSection,
            userActivity
        )
    }

    private fun logSectionProgress() {
        // Runs only once the pager has an adapter and the view model is a LearnViewModel, so an
        // early pause before setup logs nothing.
        if ((findViewById<ViewPager2>(R.id.viewPager2)).adapter != null && viewModel is LearnViewModel) {

            val subjectId = userSectionData.subjectId
            val subjectTitle = userSectionData.subjectTitle
            val courseTitle = userSectionData.courseTitle
            // Both counts are converted to Double before being passed to logSectionProgress. The
            // remaining value is whatever checkUserActivitiesSize() returns.
            val totalActivities =
                (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).itemCount.toDouble()
            val remainingActivities =
                (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).checkUserActivitiesSize()
                    .toDouble()

            (viewModel as LearnViewModel).logSectionProgress(
                subjectId,
                subjectTitle,
                courseTitle,
                totalActivities,
                remainingActivities
            )
        }
    }

    /**
     * Progress is logged on every pause, including the pause before finish() closes the screen.
     */
    override fun onPause() {
        super.onPause()
        logSectionProgress()
    }
}
