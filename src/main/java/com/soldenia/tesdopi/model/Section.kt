/*
 * Serializable code and course id pair with a derived multi-line text form.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class Section(
    val code: String = "",
    val courseId: String = ""
) : Serializable{
    val section: String
        get() {
            // Rebuilt on each read; the result starts and ends with a newline.
            var sectionVersion = ""
            sectionVersion += "\n code:     $code\n"
            sectionVersion += " courseId: $courseId\n"
            return sectionVersion
        }
}
