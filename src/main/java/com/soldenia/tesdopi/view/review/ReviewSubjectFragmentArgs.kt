/*
 * Holds the levelId navigation argument for the review subject screen and converts it to and from
 * a Bundle under the key levelId.
 */
package com.soldenia.tesdopi.view.review

import android.os.Bundle
import androidx.navigation.NavArgs

data class ReviewSubjectFragmentArgs(
  val levelId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("levelId", this.levelId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ReviewSubjectFragmentArgs {
      bundle.setClassLoader(ReviewSubjectFragmentArgs::class.java.classLoader)
      // Fails with IllegalArgumentException in two cases: the key is absent, or it is present but
      // holds null. Because levelId has no default, neither case can fall back to a value.
      val __levelId : String?
      if (bundle.containsKey("levelId")) {
        __levelId = bundle.getString("levelId")
        if (__levelId == null) {
          throw IllegalArgumentException("Argument \"levelId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue")
      }
      return ReviewSubjectFragmentArgs(__levelId)
    }
  }
}
