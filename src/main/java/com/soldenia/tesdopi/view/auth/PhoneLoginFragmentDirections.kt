/*
 * Builds the navigation action from phone login to code confirmation. The number is carried in a
 * new Bundle under "phone_number". Callers get the action only through the companion factory,
 * since the constructor is private.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class PhoneLoginFragmentDirections private constructor() {
  private data class ActionPhoneLoginFragmentToConfirmCodeFragment(
    val phoneNumber: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_phoneLoginFragment_to_confirmCodeFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("phone_number", this.phoneNumber)
        return result
      }
  }

  companion object {
    fun actionPhoneLoginFragmentToConfirmCodeFragment(phoneNumber: String): NavDirections =
      ActionPhoneLoginFragmentToConfirmCodeFragment(phoneNumber)
  }
}
