/*
 * Builds the navigation directions for leaving the my-course screen. Each private data class
 * implements NavDirections by pairing a fixed action id with a Bundle of arguments, and it builds
 * that Bundle from its own properties. The companion's factory functions are the only way to
 * create these classes, and they return them typed only as NavDirections. The course-subject
 * action carries no arguments at all.
 */
package com.soldenia.tesdopi.view.mycourse

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class MyCourseFragmentDirections private constructor() {
  /**
   * The Bundle keys below must match the argument names the destination reads. userRole is stored
   * with putInt and defaults to 0, while every other value is a String.
   */
  private data class ActionMyCourseFragmentToSchoolCourseFragment(
    val classId: String,
    val className: String,
    val levelCode: String,
    val programCode: String,
    val schoolId: String,
    val subjectId: String,
    val userRole: Int = 0,
    val userStudentId: String,
    val studentUid: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_myCourseFragment_to_schoolCourseFragment

    /**
     * A new Bundle is built on each read of arguments, so a caller that changes one Bundle does
     * not affect later reads.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("classId", this.classId)
      result.putString("className", this.className)
      result.putString("levelCode", this.levelCode)
      result.putString("programCode", this.programCode)
      result.putString("schoolId", this.schoolId)
      result.putString("subjectId", this.subjectId)
      result.putInt("userRole", this.userRole)
      result.putString("userStudentId", this.userStudentId)
      result.putString("studentUid", this.studentUid)
      return result
    }
  }

  /**
   * Unlike the school-course action, this one carries studentName but has no subjectId or
   * userStudentId.
   */
  private data class ActionMyCourseFragmentToStudyReportFragment(
    val classId: String,
    val className: String,
    val levelCode: String,
    val programCode: String,
    val schoolId: String,
    val userRole: Int = 0,
    val studentName: String,
    val studentUid: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_myCourseFragment_to_studyReportFragment

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("classId", this.classId)
      result.putString("className", this.className)
      result.putString("levelCode", this.levelCode)
      result.putString("programCode", this.programCode)
      result.putString("schoolId", this.schoolId)
      result.putInt("userRole", this.userRole)
      result.putString("studentName", this.studentName)
      result.putString("studentUid", this.studentUid)
      return result
    }
  }

  companion object {
    /**
     * userRole has a default but comes before required parameters. A caller that skips it must
     * pass the later arguments by name, for example userStudentId = ... and studentUid = ....
     */
    fun actionMyCourseFragmentToSchoolCourseFragment(
      classId: String,
      className: String,
      levelCode: String,
      programCode: String,
      schoolId: String,
      subjectId: String,
      userRole: Int = 0,
      userStudentId: String,
      studentUid: String
    ): NavDirections = ActionMyCourseFragmentToSchoolCourseFragment(
      classId, className, levelCode, programCode, schoolId, subjectId, userRole,
          userStudentId, studentUid)

    fun actionMyCourseFragmentToStudyReportFragment(
      classId: String,
      className: String,
      levelCode: String,
      programCode: String,
      schoolId: String,
      userRole: Int = 0,
      studentName: String,
      studentUid: String
    ): NavDirections = ActionMyCourseFragmentToStudyReportFragment(
      classId, className, levelCode, programCode, schoolId, userRole, studentName,
          studentUid)

    /**
     * ActionOnlyNavDirections supplies the action id with an empty argument Bundle.
     */
    fun actionMyCourseFragmentToCourseSubjectFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_myCourseFragment_to_courseSubjectFragment)
  }
}
