/*
 * Gives BaseViewModel its log tag and its own FirestoreRepository, and adds no other behaviour.
 */
package com.soldenia.tesdopi.view.mycourse

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.repository.FirestoreRepository

class MyCourseViewModel : BaseViewModel() {
    override val TAG = "MY_COURSE_VM"
    override val firestore = FirestoreRepository()
}
