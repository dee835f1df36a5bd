// Stand-in for the kotlin-android-extensions synthetic views of layout activity_notification
// (the compiler plugin can't load): each is a findViewById of its id on an Activity.
package kotlinx.android.synthetic.main.activity_notification

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R

val Activity.recycler_view: RecyclerView get() = findViewById<RecyclerView>(R.id.recycler_view)
val Activity.toolbar: View get() = findViewById<View>(R.id.toolbar)
