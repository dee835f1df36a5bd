// Stand-in for the kotlin-android-extensions synthetic views of layout activity_test
// (the compiler plugin can't load): each is a findViewById of its id on an Activity.
package kotlinx.android.synthetic.main.activity_test

import android.app.Activity
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.soldenia.tesdopi.R

val Activity.toolbar: View get() = findViewById<View>(R.id.toolbar)
val Activity.tabs: TabLayout get() = findViewById<TabLayout>(R.id.tabs)
val Activity.viewPager2: ViewPager2 get() = findViewById<ViewPager2>(R.id.viewPager2)
val Activity.no_internet_layout: View get() = findViewById<View>(R.id.no_internet_layout)
val Activity.coming_soon_layout: View get() = findViewById<View>(R.id.coming_soon_layout)
val Activity.btnFinishTest: View get() = findViewById<View>(R.id.btnFinishTest)
