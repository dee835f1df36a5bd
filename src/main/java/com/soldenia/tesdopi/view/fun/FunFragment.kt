/*
 * Shows a user's coin total and avatar on this fragment. Once the view exists, it gets
 * FunViewModel and observes the User LiveData from its inherited getUser, passing the coin count
 * as text and the avatar with the premium flag to the base-class update helpers.
 */
package com.soldenia.tesdopi.view.`fun`

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseFragment
import com.soldenia.tesdopi.model.User

class FunFragment : BaseFragment() {

    private lateinit var viewModel: FunViewModel

    companion object{
        fun newInstance(): FunFragment {
            return FunFragment()
        }
    }

    override fun getMainLayoutResourceId(): Int = R.layout.fragment_fun


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init(){
        viewModel = ViewModelProvider(this).get(FunViewModel::class.java)

        // Observing with viewLifecycleOwner ties updates to the view's lifetime, so emissions
        // after the view is destroyed reach no stale views.
        viewModel.getUser().observe(viewLifecycleOwner, Observer<User> {
            updateUserCoin(it.totalCoin.toString())
            updateUserAvatar(it.avatar, it.isPremium)
        })

    }

}
