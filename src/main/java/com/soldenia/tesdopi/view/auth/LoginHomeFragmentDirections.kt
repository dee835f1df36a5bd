/*
 * Builds navigation directions from the login home screen: each factory wraps one navigation
 * action id in an ActionOnlyNavDirections with no arguments. The private constructor leaves the
 * companion factories as the only entry point.
 */
package com.soldenia.tesdopi.view.auth

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class LoginHomeFragmentDirections private constructor() {
    companion object {
        fun actionLoginHomeFragmentToPhoneLoginFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_loginHomeFragment_to_phoneLoginFragment)
        fun actionLoginHomeFragmentToWelcomeToRegisterFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_loginHomeFragment_to_welcomeToRegisterFragment)
    }
}
