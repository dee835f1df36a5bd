/*
 * Holds the four navigation arguments for the exam course screen and converts them to and from a
 * Bundle under the keys "subject", "subjectId", "levelId" and "userRole". toBundle writes every
 * field. fromBundle reads them back and throws IllegalArgumentException when any of the three
 * string keys is missing or holds null, while userRole falls back to 0.
 */
package com.soldenia.tesdopi.view.exam

import android.os.Bundle

import androidx.navigation.NavArgs

data class ExamCourseFragmentArgs constructor(
	val subject: String,
	val subjectId: String,
	val levelId: String,
	val userRole: Int = 0
) : NavArgs {
		fun toBundle(): Bundle {
			val result = Bundle()
			result.putString("subject",
					this.subject)
			result.putString("subjectId",
					this.subjectId)
			result.putString("levelId",
					this.levelId)
			result.putInt("userRole",
					this.userRole)
			return result
		}

	companion object {
		@JvmStatic
		fun fromBundle(bundle: Bundle): ExamCourseFragmentArgs {
			bundle.classLoader = ExamCourseFragmentArgs::class.java.classLoader
			val __subject : String?
			if (bundle.containsKey("subject")) {
				__subject = bundle.getString("subject")
				// A key that is present but holds null is rejected with a different message from a
				// key that is missing.
				if (__subject == null) {
					throw IllegalArgumentException("Argument \"subject\" is marked as non-null but was passed a null value.")
				}
			} else {
				throw IllegalArgumentException("Required argument \"subject\" is missing and does not have an android:defaultValue")
			}
			val __subjectId : String?
			if (bundle.containsKey("subjectId")) {
				__subjectId = bundle.getString("subjectId")
				if (__subjectId == null) {
					throw IllegalArgumentException("Argument \"subjectId\" is marked as non-null but was passed a null value.")
				}
			} else {
				throw IllegalArgumentException("Required argument \"subjectId\" is missing and does not have an android:defaultValue")
			}
			val __levelId : String?
			if (bundle.containsKey("levelId")) {
				__levelId = bundle.getString("levelId")
				if (__levelId == null) {
					throw IllegalArgumentException("Argument \"levelId\" is marked as non-null but was passed a null value.")
				}
			} else {
				throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue")
			}
			// userRole is optional, and a missing key gives the same 0 as the constructor default,
			// so fromBundle(args.toBundle()) yields equal args.
			val __userRole : Int
			if (bundle.containsKey("userRole")) {
				__userRole = bundle.getInt("userRole")
			} else {
				__userRole = 0
			}
			return ExamCourseFragmentArgs(__subject, __subjectId, __levelId, __userRole)
		}
	}
}
