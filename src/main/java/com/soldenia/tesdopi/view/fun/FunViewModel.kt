/*
 * Supplies BaseViewModel with a Firestore repository and a log tag; FunFragment reads user data
 * through the inherited getUser.
 */
package com.soldenia.tesdopi.view.`fun`

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.repository.FirestoreRepository

class FunViewModel : BaseViewModel() {
    override val firestore: FirestoreRepository = FirestoreRepository()
    override val TAG: String = "FUN_VM"
}
