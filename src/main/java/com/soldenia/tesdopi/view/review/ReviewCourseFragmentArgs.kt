/*
 * Carries the four navigation arguments of the review course screen and converts them to and from
 * a Bundle under the keys subject, subjectId, levelId and userRole. toBundle writes all four keys.
 * fromBundle reads them back, requiring the three strings and letting userRole fall back to 0,
 * which matches the constructor default.
 */
package com.soldenia.tesdopi.view.review

import android.os.Bundle
import androidx.navigation.NavArgs

data class ReviewCourseFragmentArgs(
    val subject: String,
    val subjectId: String,
    val levelId: String,
    val userRole: Int = 0
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("subject", this.subject)
        result.putString("subjectId", this.subjectId)
        result.putString("levelId", this.levelId)
        result.putInt("userRole", this.userRole)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ReviewCourseFragmentArgs {
            // The bundle's class loader is set to this class's loader before any value is read.
            bundle.classLoader = ReviewCourseFragmentArgs::class.java.classLoader
            val _subject: String?
            if (bundle.containsKey("subject")) {
                _subject = bundle.getString("subject")
                // A key that is present but mapped to null fails here through requireNotNull, so
                // it is rejected just like a missing key.
                requireNotNull(_subject) { "Argument \"subject\" is marked as non-null but was passed a null value." }
            } else {
                throw IllegalArgumentException("Required argument \"subject\" is missing and does not have an android:defaultValue")
            }

            val _subjectId: String?
            if (bundle.containsKey("subjectId")) {
                _subjectId = bundle.getString("subjectId")
                requireNotNull(_subjectId) { "Argument \"subjectId\" is marked as non-null but was passed a null value." }
            } else {
                throw IllegalArgumentException("Required argument \"subjectId\" is missing and does not have an android:defaultValue")
            }

            val _levelId: String?
            if (bundle.containsKey("levelId")) {
                _levelId = bundle.getString("levelId")
                requireNotNull(_levelId) { "Argument \"levelId\" is marked as non-null but was passed a null value." }
            } else {
                throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue")
            }

            // userRole is optional: a bundle without this key yields 0. Because toBundle always
            // writes all four keys, a toBundle then fromBundle round trip returns equal arguments.
            val _userRole = if (bundle.containsKey("userRole")) {
                bundle.getInt("userRole")
            } else {
                0
            }

            return ReviewCourseFragmentArgs(_subject, _subjectId, _levelId, _userRole)
        }
    }
}
