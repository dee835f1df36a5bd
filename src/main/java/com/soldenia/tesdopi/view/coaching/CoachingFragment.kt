/*
 * Shows the coaching screen and keeps the base fragment's coin count and avatar in step with the
 * user data from CoachingViewModel. The view model is created and observed in onViewCreated, so it
 * exists only once the view does.
 */
package com.soldenia.tesdopi.view.coaching

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseFragment
import com.soldenia.tesdopi.model.User

class CoachingFragment : BaseFragment() {

    private lateinit var viewModel: CoachingViewModel

    companion object {
        fun newInstance() = CoachingFragment()
    }

    override fun getMainLayoutResourceId(): Int {
        return R.layout.fragment_coaching
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    private fun init(){
        viewModel = ViewModelProvider(this).get(CoachingViewModel::class.java)

        // Observing with the view lifecycle owner stops updates when the view is destroyed, even
        // if the fragment instance is kept.
        viewModel.getUser().observe(viewLifecycleOwner, Observer<User> { user ->
            updateUserCoin(user.totalCoin.toString())
            updateUserAvatar(user.avatar, user.isPremium)
        })
    }
}
