// Stand-in for navigation-ui-ktx's BottomNavigationView.setupWithNavController (navigation-ui is not
// served): a tap on a menu item navigates to the destination of the same id, and the checked item
// follows the current destination.
package androidx.navigation.ui

import android.os.Bundle
import android.view.Menu
import androidx.navigation.FloatingWindow
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.lang.ref.WeakReference

fun BottomNavigationView.setupWithNavController(navController: NavController) {
    setOnItemSelectedListener { item ->
        val builder = NavOptions.Builder().setLaunchSingleTop(true)
        // Items outside the secondary category pop back to the graph's start destination first.
        if (item.order and Menu.CATEGORY_SECONDARY == 0) {
            builder.setPopUpTo(navController.graph.findStartDestination().id, false)
        }
        try {
            navController.navigate(item.itemId, null, builder.build())
            navController.currentDestination?.hierarchy?.any { it.id == item.itemId } == true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
    val viewRef = WeakReference(this)
    navController.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
            val view = viewRef.get()
            if (view == null) {
                navController.removeOnDestinationChangedListener(this)
                return
            }
            if (destination is FloatingWindow) return
            for (i in 0 until view.menu.size()) {
                val item = view.menu.getItem(i)
                if (destination.hierarchy.any { it.id == item.itemId }) item.isChecked = true
            }
        }
    })
}
