/*
 * Holds one selected option: its index, a correctness flag, the linking ids and the option content
 * as three levels of nested string maps.
 */
package com.soldenia.tesdopi.model

import java.util.HashMap

class UserActivitiesSelectedOptionData {
    var id: String = ""
    var userId: String = ""
    var userCourseId: String = ""
    var userSectionId: String = ""
    var selectOptionIndex: Int = 0
    @JvmField
    var isCorrectOption: Boolean = false
    var selectOption: HashMap<String, HashMap<String, HashMap<String, String>>> = hashMapOf()
}
