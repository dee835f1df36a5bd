/*
 * Collects a mobile number, checks it and moves to the code confirmation screen. onViewCreated
 * focuses the number field and sends the login button, the background layout and the keyboard's
 * Done or Enter key into shared handlers. The button and the key both go through
 * handleValidPhoneNumber. It cleans the text, marks the field with an error and refocuses it when
 * the text fails a check, and otherwise hides the keyboard and navigates with the cleaned number.
 * A tap on the background only hides the keyboard.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.Utils

class PhoneLoginFragment : Fragment(), View.OnClickListener {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_phone_login, container, false)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<EditText>(R.id.editPhoneNumber).requestFocus()
    requireView().findViewById<AppCompatButton>(R.id.btnLogin).setOnClickListener(this)
    requireView().findViewById<ConstraintLayout>(R.id.layoutMain).setOnClickListener(this)

    handleClickDoneKeyboard()
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      // Matching an id means view is non-null here, so it is passed on directly.
      R.id.btnLogin -> view.apply { handleValidPhoneNumber(this) }
      R.id.layoutMain -> Utils.hideSoftKeyBoard(requireActivity(), view)
    }
  }

  private fun handleValidPhoneNumber(view: View) {
    val editPhoneNumber = requireView().findViewById<EditText>(R.id.editPhoneNumber)
    val phoneNumber = editPhoneNumber.text.toString()
    // Outer whitespace is trimmed first, then leading zeros, so " 0912345678 " becomes
    // "912345678".
    val phoneNumberRegister = phoneNumber.trim().trimStart('0')

    // Outer spaces are already gone, so this catches only spaces inside the number.
    if (phoneNumberRegister.isEmpty() || phoneNumberRegister.contains(" ")) {
      editPhoneNumber.error = "Enter a valid mobile"
      requireView().findViewById<EditText>(R.id.editPhoneNumber).requestFocus()
      return
    }

    // Only 8 or 9 characters pass once zeros are stripped; the characters themselves are not
    // checked to be digits.
    if (phoneNumberRegister.length < 8 || phoneNumberRegister.length > 9) {
      editPhoneNumber.error = "Enter a valid mobile"
      requireView().findViewById<EditText>(R.id.editPhoneNumber).requestFocus()
      return
    }

    Utils.hideSoftKeyBoard(requireActivity(), view)
    val action =
      PhoneLoginFragmentDirections.actionPhoneLoginFragmentToConfirmCodeFragment(
        phoneNumberRegister
      )
    view.findNavController().navigate(action)
  }

  private fun handleClickDoneKeyboard() {
    requireView().findViewById<EditText>(R.id.editPhoneNumber)
      .setOnEditorActionListener { view, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
          handleValidPhoneNumber(view)
          return@setOnEditorActionListener true
        }
        false
      }
  }
}
