package com.soldenia.tesdopi.view.mycourse

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.repository.FirestoreRepository

/**
 * Supplies only the log tag and repository that BaseViewModel asks for.
 */
class MyCourseViewModel : BaseViewModel() {
    private val TAG = "MY_COURSE_VM"
    private val firestore = FirestoreRepository()
    override fun getTAG(): String {
        return TAG
    }
    override fun getFirestore(): FirestoreRepository {
        return firestore
    }
}
