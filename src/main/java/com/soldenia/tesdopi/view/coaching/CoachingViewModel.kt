/*
 * Coaching view model that only gives BaseViewModel its log tag and its own FirestoreRepository.
 */
package com.soldenia.tesdopi.view.coaching

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.repository.FirestoreRepository

class CoachingViewModel : BaseViewModel() {

    override val TAG: String = "COACHING_VM"
    override val firestore = FirestoreRepository()
}
