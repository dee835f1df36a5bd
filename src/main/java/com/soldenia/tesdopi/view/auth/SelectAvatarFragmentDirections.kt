/*
 * Builds the navigation action from the avatar picker to the register screen, with the chosen
 * avatar name as a string argument. The class constructor and the action type are private, so
 * callers can get the action only through the companion factory.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class SelectAvatarFragmentDirections private constructor() {
  private data class ActionSelectAvatarFragmentToRegisterFragment(
    public val avatarName: String
  ) : NavDirections {
    public override val actionId: Int
        get() = R.id.action_selectAvatarFragment_to_registerFragment


    /**
     * A new Bundle is built on each read. The "avatarName" key must match the argument name the
     * register destination expects.
     */
    public override val arguments: Bundle
        get() {
            val result = Bundle()
            result.putString("avatarName", this.avatarName)
            return result
        }
  }

  public companion object {
    public fun actionSelectAvatarFragmentToRegisterFragment(avatarName: String): NavDirections =
        ActionSelectAvatarFragmentToRegisterFragment(avatarName)
  }
}
