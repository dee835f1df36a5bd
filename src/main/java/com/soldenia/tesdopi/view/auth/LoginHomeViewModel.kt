/*
 * Fits AuthViewModel to the login home screen by supplying its log tags, a FirestoreRepository and
 * the navigation action that leads from this screen to the welcome-to-register screen.
 */
package com.soldenia.tesdopi.view.auth

import androidx.navigation.NavDirections
import com.soldenia.tesdopi.repository.FirestoreRepository

class LoginHomeViewModel : AuthViewModel() {
    override val TAG: String = "LOGIN_HOME_VIEW_MODEL"
    override val TOKEN_TAG: String = "LH_LOG_TOKEN"
    override val firestore: FirestoreRepository = FirestoreRepository()

    override val goToRegisterNavDirections: NavDirections = LoginHomeFragmentDirections.actionLoginHomeFragmentToWelcomeToRegisterFragment()
}
