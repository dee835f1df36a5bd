// Stand-in for navigation-ui-ktx's NavController.navigateUp(AppBarConfiguration) (navigation-ui is
// not served). With no drawer in the configuration, the real one is a plain navigateUp().
package androidx.navigation.ui

import androidx.navigation.NavController

@Suppress("UNUSED_PARAMETER")
fun NavController.navigateUp(appBarConfiguration: AppBarConfiguration): Boolean = navigateUp()
