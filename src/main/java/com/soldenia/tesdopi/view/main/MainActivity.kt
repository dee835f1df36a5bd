/*
 * Hosts the main navigation: onCreate inflates the layout, and setUpView wires the
 * NavHostFragment's controller to the bottom navigation bar and the action bar. The five tab
 * destinations are marked top-level in appBarConfiguration, which onSupportNavigateUp uses later.
 * A destination listener shows the Up arrow only on the course screen. appBarConfiguration is
 * lateinit and set only when the host fragment is found, so setUpView must succeed before any Up
 * navigation.
 */
package com.soldenia.tesdopi.view.main

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupWithNavController
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : BaseActivity() {

  private val TAG = "MAIN_ACTIVITY"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    setUpView()
  }

  private lateinit var appBarConfiguration: AppBarConfiguration

  private fun setUpView() {
    val navHostFragment =
        (supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment?)

    navHostFragment?.let {
      val navController = it.navController
      appBarConfiguration = AppBarConfiguration.Builder(
          R.id.homeFragment,
          R.id.myCourseFragment,
          R.id.funFragment,
          R.id.coachingFragment,
          R.id.resourceFragment
      ).build()

      val bottomNavView = findViewById<BottomNavigationView>(R.id.bottom_nav_view).also { view ->
        view.itemIconTintList = null
        view.setupWithNavController(navController)
      }

      navController.addOnDestinationChangedListener(object :
          NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(
          controller: NavController,
          destination: NavDestination,
          arguments: Bundle?
        ) {

          // On courseFragment both action-bar flags turn on; every other destination, including
          // the five tabs, hides the Up arrow.
          val showUp = showUpButton(destination.id)
          supportActionBar?.setDisplayShowHomeEnabled(showUp)
          supportActionBar?.setDisplayHomeAsUpEnabled(showUp)

        }
      })
    }
  }

  override fun onSupportNavigateUp(): Boolean {
    val navController = findNavController(R.id.main_host_fragment)
    // Uses the same configuration, so the five tabs count as roots when deciding where Up leads.
    return navController.navigateUp(appBarConfiguration)
  }

  private fun showUpButton(destId: Int): Boolean {
    return when (destId) {
      R.id.courseFragment -> true
      else -> false
    }
  }
}
