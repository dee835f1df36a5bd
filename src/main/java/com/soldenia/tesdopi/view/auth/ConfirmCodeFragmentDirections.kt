/*
 * Supplies the navigation action from the confirm-code screen to the welcome-to-register screen,
 * and the private constructor leaves only the companion factory usable.
 */
package com.soldenia.tesdopi.view.auth

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class ConfirmCodeFragmentDirections private constructor() {
    companion object {
        fun actionConfirmCodeFragmentToWelcomeToRegisterFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_confirmCodeFragment_to_welcomeToRegisterFragment)
    }
}
