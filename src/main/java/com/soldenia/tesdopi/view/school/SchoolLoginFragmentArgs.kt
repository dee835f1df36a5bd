/*
 * Carries the one required navigation argument, studentUidSet. toBundle stores it under the key
 * "studentUidSet" as a Parcelable or a Serializable, depending on which interface StringHashSet
 * implements. fromBundle reads it back from the same key and throws when the key is absent or
 * holds null.
 */
package com.soldenia.tesdopi.view.school

import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.NonNull
import androidx.navigation.NavArgs
import com.soldenia.tesdopi.model.StringHashSet
import java.io.Serializable

data class SchoolLoginFragmentArgs(
        @NonNull
        val studentUidSet: StringHashSet
) : NavArgs {
    fun toBundle(): Bundle {
        val __result = Bundle()
        // Parcelable is checked first, so a type that implements both is stored as a Parcelable.
        // If it implements neither, no Bundle is returned and an UnsupportedOperationException is
        // thrown instead.
        if (Parcelable::class.java.isAssignableFrom(StringHashSet::class.java)) {
            __result.putParcelable("studentUidSet", this.studentUidSet as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(StringHashSet::class.java)) {
            __result.putSerializable("studentUidSet", this.studentUidSet as Serializable)
        } else {
            throw UnsupportedOperationException(StringHashSet::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return __result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SchoolLoginFragmentArgs {
            // The bundle is given this class's loader so that the stored StringHashSet class can
            // be resolved when the value is unpacked.
            bundle.classLoader = SchoolLoginFragmentArgs::class.java.classLoader
            if (bundle.containsKey("studentUidSet")) {
                val studentUidSet : StringHashSet?
                if (Parcelable::class.java.isAssignableFrom(StringHashSet::class.java) ||
                        Serializable::class.java.isAssignableFrom(StringHashSet::class.java)) {
                    // One get call covers both storage forms, since the value only needs casting
                    // back to StringHashSet.
                    studentUidSet = bundle.get("studentUidSet") as StringHashSet?
                } else {
                    throw UnsupportedOperationException(StringHashSet::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but maps to null is rejected, so the args never hold a
                // null set.
                if (studentUidSet == null) {
                    throw IllegalArgumentException("Argument \"studentUidSet\" is marked as non-null but was passed a null value.")
                }
                return SchoolLoginFragmentArgs(studentUidSet)
            } else {
                throw IllegalArgumentException("Required argument \"studentUidSet\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
