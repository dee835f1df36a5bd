/*
 * Hosts the authentication navigation graph and picks the screen it starts on from the launching
 * intent.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.google.firebase.auth.FirebaseAuth

class LoginActivity : BaseActivity() {
    private lateinit var mAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        mAuth = FirebaseAuth.getInstance()

        goToScreen()
    }

    private fun goToScreen () {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.auth_nav_host_fragment) as NavHostFragment
        val inflater = navHostFragment.navController.navInflater
        val graph = inflater.inflate(R.navigation.auth_graph)
        // The "isRegister" extra, which reads as false when absent, selects the avatar screen;
        // otherwise the login home screen is the start.
        if(intent.getBooleanExtra("isRegister", false)){
            graph.setStartDestination(R.id.selectAvatarFragment)
            // The start destination is set before the graph is given to the controller, because
            // the controller navigates to the start destination when it first receives a graph.
            navHostFragment.navController.graph = graph
        } else {
            graph.setStartDestination(R.id.loginHomeFragment)
            navHostFragment.navController.graph = graph
        }
    }

}
