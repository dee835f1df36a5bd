/*
 * Builds the navigation actions that leave the home screen. Each companion factory returns a
 * NavDirections that pairs an action id with an argument Bundle, which a NavController takes to
 * navigate. Three actions carry a levelId string under the key "levelId", and the course-subject
 * action carries none, so it uses ActionOnlyNavDirections. The private constructor and private
 * data classes leave the factories as the only way to create these directions.
 */
package com.soldenia.tesdopi.view.main

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class HomeFragmentDirections private constructor() {
  private data class ActionHomeFragmentToExamPrepFragment(
    val levelId: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_homeFragment_to_examPrepFragment

    /**
     * Each read builds a new Bundle, and the destination must read the same "levelId" key this
     * writes.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("levelId", this.levelId)
      return result
    }
  }

  private data class ActionHomeFragmentToReviewFragment(
    val levelId: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_homeFragment_to_reviewFragment

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("levelId", this.levelId)
      return result
    }
  }

  private data class ActionHomeFragmentToDiagnosticSubjectFragment(
    val levelId: String
  ) : NavDirections {
    override val actionId: Int =
        R.id.action_homeFragment_to_diagnosticSubjectFragment

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("levelId", this.levelId)
      return result
    }
  }

  companion object {
    fun actionHomeFragmentToExamPrepFragment(levelId: String): NavDirections =
        ActionHomeFragmentToExamPrepFragment(levelId)

    fun actionHomeFragmentToReviewFragment(levelId: String): NavDirections =
        ActionHomeFragmentToReviewFragment(levelId)

    fun actionHomeFragmentToDiagnosticSubjectFragment(levelId: String): NavDirections =
        ActionHomeFragmentToDiagnosticSubjectFragment(levelId)

    fun actionHomeFragmentToCourseSubjectFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_courseSubjectFragment)
  }
}
