/*
 * Carries the single required levelId argument for the subject screen. toBundle writes it under
 * the "levelId" key and fromBundle reads it back from that key. fromBundle rejects a missing key
 * or a null value with IllegalArgumentException instead of falling back to a default.
 */
package com.soldenia.tesdopi.view.diagnose

import android.os.Bundle
import androidx.navigation.NavArgs

data class DiagnoseSubjectFragmentArgs(
  val levelId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("levelId", this.levelId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DiagnoseSubjectFragmentArgs {
      bundle.classLoader = DiagnoseSubjectFragmentArgs::class.java.classLoader
      val __levelId : String?
      if (bundle.containsKey("levelId")) {
        __levelId = bundle.getString("levelId")
        if (__levelId == null) {
          throw IllegalArgumentException("Argument \"levelId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue")
      }
      return DiagnoseSubjectFragmentArgs(__levelId)
    }
  }
}
