/*
 * A Course with an optional diagnose section, where Firestore skips document fields it cannot map.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class DiagnoseCourse(
    var section: SectionDiagnose? = null
) : Course(), Serializable {
}
