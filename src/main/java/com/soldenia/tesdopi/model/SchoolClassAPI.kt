/*
 * Class record with program and level details, displayed by its class name.
 */
package com.soldenia.tesdopi.model

import java.util.Locale

class SchoolClassAPI(
    val academic_year : String,
    val class_id : String,
    val class_name :String,
    val program_id : String,
    val program_name : String,
    val program_code: String,
    val level_id : String,
    val level_code: String
) {
    var status: String = ""
        get() {
            // Lower-cased on every read with the default locale; the stored value stays as it was
            // set.
            return field.toLowerCase(Locale.getDefault())
        }

    override fun toString(): String {
        return class_name
    }
}
