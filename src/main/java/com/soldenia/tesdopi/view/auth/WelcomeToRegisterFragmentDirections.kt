/*
 * Provides the argument-free action from the welcome screen to the avatar picker through a
 * companion factory; the class itself cannot be instantiated.
 */
package com.soldenia.tesdopi.view.auth

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class WelcomeToRegisterFragmentDirections private constructor() {
  public companion object {
    public fun actionWelcomeToRegisterFragmentToSelectAvatarFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_welcomeToRegisterFragment_to_selectAvatarFragment)
  }
}
