// Stand-in for the kotlin-android-extensions synthetic views of layout fragment_course
// (the compiler plugin can't load): each is a findViewById of its id on a View.
package kotlinx.android.synthetic.main.fragment_course.view

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.soldenia.tesdopi.R

val View.includeToolbar: View get() = findViewById<View>(R.id.includeToolbar)
val View.viewPager2: ViewPager2 get() = findViewById<ViewPager2>(R.id.viewPager2)
val View.tabs: TabLayout get() = findViewById<TabLayout>(R.id.tabs)
val View.no_internet_layout: View get() = findViewById<View>(R.id.no_internet_layout)
val View.coming_soon_layout: View get() = findViewById<View>(R.id.coming_soon_layout)
