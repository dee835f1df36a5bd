/*
 * Describes the navigation action from the diagnostic subject screen to the diagnostic course
 * screen. The constructor is private, so callers get the action only through the companion
 * factory. That factory wraps its parameters in a private data class, whose arguments getter packs
 * them into a new Bundle under fixed keys on each access. levelMap defaults to null and userRole
 * defaults to 0.
 */
package com.soldenia.tesdopi.view.diagnose

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.LevelMap
import java.io.Serializable

class DiagnoseSubjectFragmentDirections private constructor()  {
  private data class ActionDiagnosticSubjectFragmentToDiagnosticCourseFragment(
    val subject: String,
    val subjectId: String,
    val levelId: String,
    val levelMap: LevelMap? = null,
    val schoolId: String,
    val programId: String,
    val userRole: Int = 0
  ) : NavDirections {
    override val actionId: Int = R.id.action_diagnosticSubjectFragment_to_diagnosticCourseFragment

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("subject", this.subject)
      result.putString("subjectId", this.subjectId)
      result.putString("levelId", this.levelId)
      // LevelMap is stored as Parcelable if it implements that interface, otherwise as
      // Serializable; if it implements neither, no "levelMap" entry is written. A null levelMap
      // still writes a null entry under the chosen key.
      if (Parcelable::class.java.isAssignableFrom(LevelMap::class.java)) {
        result.putParcelable("levelMap", this.levelMap as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(LevelMap::class.java)) {
        result.putSerializable("levelMap", this.levelMap as Serializable?)
      }
      result.putString("schoolId", this.schoolId)
      result.putString("programId", this.programId)
      result.putInt("userRole", this.userRole)
      return result
    }
  }

  companion object {
    fun actionDiagnosticSubjectFragmentToDiagnosticCourseFragment(
      subject: String,
      subjectId: String,
      levelId: String,
      levelMap: LevelMap? = null,
      schoolId: String,
      programId: String,
      userRole: Int = 0
    ): NavDirections = ActionDiagnosticSubjectFragmentToDiagnosticCourseFragment(subject, subjectId,
        levelId, levelMap, schoolId, programId, userRole)
  }
}
