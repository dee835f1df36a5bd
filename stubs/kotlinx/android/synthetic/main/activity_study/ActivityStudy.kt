// Stand-in for the kotlin-android-extensions synthetic views of layout activity_study
// (the compiler plugin can't load): each is a findViewById of its id on an Activity.
package kotlinx.android.synthetic.main.activity_study

import android.app.Activity
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.soldenia.tesdopi.R

val Activity.toolbar: View get() = findViewById<View>(R.id.toolbar)
val Activity.viewPager2: ViewPager2 get() = findViewById<ViewPager2>(R.id.viewPager2)
val Activity.tabs: TabLayout get() = findViewById<TabLayout>(R.id.tabs)
