/*
 * Provides the navigation action from the review subject screen to the review course screen. The
 * outer constructor and the action class are both private, so the companion factory is the only
 * way to get one.
 */
package com.soldenia.tesdopi.view.review

import android.os.Bundle
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class ReviewSubjectFragmentDirections private constructor() {
  private data class ActionReviewFragmentToReviewCourseFragment(
    val subject: String,
    val subjectId: String,
    val levelId: String,
    val userRole: Int = 0
  ) : NavDirections {
    override val actionId: Int = R.id.action_reviewFragment_to_reviewCourseFragment

    /**
     * Builds a fresh Bundle on each read with the keys subject, subjectId, levelId and userRole.
     * userRole is 0 when the caller leaves it out.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("subject", this.subject)
      result.putString("subjectId", this.subjectId)
      result.putString("levelId", this.levelId)
      result.putInt("userRole", this.userRole)
      return result
    }
  }

  companion object {
    fun actionReviewFragmentToReviewCourseFragment(
      subject: String,
      subjectId: String,
      levelId: String,
      userRole: Int = 0
    ): NavDirections =
        ActionReviewFragmentToReviewCourseFragment(subject, subjectId, levelId, userRole)
  }
}
