/*
 * Inflates the welcome layout and, when its start button is tapped, moves the navigation graph on
 * to the avatar choice. The fragment keeps no state of its own.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.soldenia.tesdopi.R

/**
 * Greets a user signed in for the first time and leads to the avatar choice of registration.
 */
class WelcomeToRegisterFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_welcome_to_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is attached in onViewCreated because the view exists from this point on;
        // requireView() throws if it is called before onCreateView has returned a view.
        requireView().findViewById<AppCompatButton>(R.id.btnStart).setOnClickListener {
            findNavController().navigate(WelcomeToRegisterFragmentDirections.actionWelcomeToRegisterFragmentToSelectAvatarFragment())
        }
    }
}
