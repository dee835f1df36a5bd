/*
 * Configures AuthViewModel for the confirm-code screen with its log tags, a new
 * FirestoreRepository, and the directions used when the flow must go to registration.
 */
package com.soldenia.tesdopi.view.auth

import androidx.navigation.NavDirections
import com.soldenia.tesdopi.repository.FirestoreRepository

class ConfirmCodeViewModel : AuthViewModel() {
    override val TAG: String = "CONFIRM_CODE_VIEW_MODEL"
    override val TOKEN_TAG: String = "CC_LOG_TOKEN"
    override val firestore: FirestoreRepository = FirestoreRepository()
    override val goToRegisterNavDirections: NavDirections = ConfirmCodeFragmentDirections.actionConfirmCodeFragmentToWelcomeToRegisterFragment()
}
