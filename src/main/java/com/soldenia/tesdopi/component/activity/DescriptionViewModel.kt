/*
 * ViewModel that supplies only the log tag and a new FirestoreRepository instance that
 * BaseViewModel requires.
 */
package com.soldenia.tesdopi.component.activity

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.repository.FirestoreRepository

class DescriptionViewModel : BaseViewModel() {
    override val TAG: String = "DESCRIPTION_VM"
    override val firestore: FirestoreRepository = FirestoreRepository()
}
