// Stand-in for androidx.navigation.ui.AppBarConfiguration (navigation-ui is not served): the set of
// top-level destinations, which show no Up button.
package androidx.navigation.ui

class AppBarConfiguration private constructor(val topLevelDestinations: Set<Int>) {

    class Builder(vararg topLevelDestinationIds: Int) {
        private val topLevelDestinations = topLevelDestinationIds.toHashSet()

        fun build() = AppBarConfiguration(topLevelDestinations)
    }
}
