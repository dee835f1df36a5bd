// Stand-in for the kotlin-android-extensions synthetic views of layout fragment_school_login
// (the compiler plugin can't load): each is a findViewById of its id on a View.
package kotlinx.android.synthetic.main.fragment_school_login.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R

val View.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
