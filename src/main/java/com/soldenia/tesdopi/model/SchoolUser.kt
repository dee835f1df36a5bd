/*
 * Mutable user record whose role and status getters lower-case the stored text under the default
 * locale on every read.
 */
package com.soldenia.tesdopi.model

import java.util.Locale

class SchoolUser {
    var first_name : String = ""
    var last_name : String = ""
    var id : String = ""
    var list_of_class = arrayOf<SchoolClassAPI>()
    var role: String = ""
        get() {
            return field.toLowerCase(Locale.getDefault())
        }
    var status: String = ""
        get() {
            return field.toLowerCase(Locale.getDefault())
        }
    var uuid : String = ""
}
