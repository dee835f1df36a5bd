/*
 * Converts the study report screen's eight arguments between an Android Bundle and a typed value.
 * toBundle writes each field under its property name, and fromBundle reads the same keys back, so
 * both must change together when a field is added or renamed. Seven string arguments are required
 * and must be non-null; userRole is the only optional one and falls back to 0.
 */
package com.soldenia.tesdopi.view.course.report

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The userRole default of 0 matches the fallback in fromBundle, so a bundle without that key
 * rebuilds the same value as omitting it in the constructor.
 */
data class StudyReportFragmentArgs(
  val classId: String,
  val className: String,
  val levelCode: String,
  val programCode: String,
  val schoolId: String,
  val userRole: Int = 0,
  val studentName: String,
  val studentUid: String
) : NavArgs {
  /**
   * Each key written here is the exact key fromBundle looks up, so toBundle followed by fromBundle
   * yields an object equal to the original, field for field.
   */
  fun toBundle(): Bundle {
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

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): StudyReportFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.classLoader = StudyReportFragmentArgs::class.java.classLoader
      val __classId : String?
      if (bundle.containsKey("classId")) {
        __classId = bundle.getString("classId")
        // The key exists but holds null, for example when it was stored with putString(key, null),
        // so the non-null field cannot be filled.
        if (__classId == null) {
          throw IllegalArgumentException("Argument \"classId\" is marked as non-null but was passed a null value.")
        }
      } else {
        // A missing required key fails at once rather than producing a partly filled argument
        // object.
        throw IllegalArgumentException("Required argument \"classId\" is missing and does not have an android:defaultValue")
      }
      val __className : String?
      if (bundle.containsKey("className")) {
        __className = bundle.getString("className")
        if (__className == null) {
          throw IllegalArgumentException("Argument \"className\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"className\" is missing and does not have an android:defaultValue")
      }
      val __levelCode : String?
      if (bundle.containsKey("levelCode")) {
        __levelCode = bundle.getString("levelCode")
        if (__levelCode == null) {
          throw IllegalArgumentException("Argument \"levelCode\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"levelCode\" is missing and does not have an android:defaultValue")
      }
      val __programCode : String?
      if (bundle.containsKey("programCode")) {
        __programCode = bundle.getString("programCode")
        if (__programCode == null) {
          throw IllegalArgumentException("Argument \"programCode\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"programCode\" is missing and does not have an android:defaultValue")
      }
      val __schoolId : String?
      if (bundle.containsKey("schoolId")) {
        __schoolId = bundle.getString("schoolId")
        if (__schoolId == null) {
          throw IllegalArgumentException("Argument \"schoolId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"schoolId\" is missing and does not have an android:defaultValue")
      }
      // userRole needs no null check because a Bundle stores it as a primitive int.
      val __userRole : Int
      if (bundle.containsKey("userRole")) {
        __userRole = bundle.getInt("userRole")
      } else {
        // An absent key gives 0, the same value as the constructor default.
        __userRole = 0
      }
      val __studentName : String?
      if (bundle.containsKey("studentName")) {
        __studentName = bundle.getString("studentName")
        if (__studentName == null) {
          throw IllegalArgumentException("Argument \"studentName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"studentName\" is missing and does not have an android:defaultValue")
      }
      val __studentUid : String?
      if (bundle.containsKey("studentUid")) {
        __studentUid = bundle.getString("studentUid")
        if (__studentUid == null) {
          throw IllegalArgumentException("Argument \"studentUid\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"studentUid\" is missing and does not have an android:defaultValue")
      }
      // Values are passed by position, so their order must match the constructor: classId,
      // className, levelCode, programCode, schoolId, userRole, studentName, studentUid.
      return StudyReportFragmentArgs(__classId, __className, __levelCode, __programCode, __schoolId,
          __userRole, __studentName, __studentUid)
    }
  }
}
