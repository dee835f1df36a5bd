/*
 * Converts five navigation arguments for a resource subject screen between an Android Bundle and
 * typed fields. toBundle writes each field under a key equal to its property name, and fromBundle
 * reads the same keys back, so both methods must change together when an argument is added or
 * renamed. Every argument is required. fromBundle throws IllegalArgumentException when any key is
 * missing, and it also throws when one of the four string keys holds null.
 */
package com.soldenia.tesdopi.view.resource

import android.os.Bundle
import androidx.navigation.NavArgs

data class ResourceSubjectFragmentArgs(
        val category: String,
        val categoryId: String,
        val levelId: String,
        val color: String,
        val role: Int
) : NavArgs {
    /**
     * The keys written here are the exact keys that fromBundle checks, so a bundle made here and
     * read back produces an equal instance.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("category", this.category)
        result.putString("categoryId", this.categoryId)
        result.putString("levelId", this.levelId)
        result.putString("color", this.color)
        result.putInt("role", this.role)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ResourceSubjectFragmentArgs {
            bundle.classLoader = ResourceSubjectFragmentArgs::class.java.classLoader
            val __category : String
            // A key can be present but hold null. containsKey passes in that case, so the elvis
            // throw is what reports the null, separately from the missing-key branch.
            if (bundle.containsKey("category")) {
                __category = bundle.getString("category") ?: throw IllegalArgumentException("Argument \"category\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"category\" is missing and does not have an android:defaultValue")
            }
            val __categoryId : String
            if (bundle.containsKey("categoryId")) {
                __categoryId = bundle.getString("categoryId") ?: throw IllegalArgumentException("Argument \"categoryId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"categoryId\" is missing and does not have an android:defaultValue")
            }
            val __levelId : String
            if (bundle.containsKey("levelId")) {
                __levelId = bundle.getString("levelId") ?: throw IllegalArgumentException("Argument \"levelId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue")
            }
            val __color : String
            if (bundle.containsKey("color")) {
                __color = bundle.getString("color") ?: throw IllegalArgumentException("Argument \"color\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"color\" is missing and does not have an android:defaultValue")
            }
            val __role : Int
            // The containsKey check is needed for role because getInt returns 0 for an absent key.
            // That would be indistinguishable from a real role of 0.
            if (bundle.containsKey("role")) {
                __role = bundle.getInt("role")
            } else {
                throw IllegalArgumentException("Required argument \"role\" is missing and does not have an android:defaultValue")
            }
            // The constructor is positional, so the argument order here must match the declaration
            // order of the fields.
            return ResourceSubjectFragmentArgs(__category, __categoryId, __levelId, __color, __role)
        }
    }
}
